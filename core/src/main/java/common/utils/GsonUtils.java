package common.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * Shared Gson instances.
 */
public class GsonUtils {

    /**
     * Dates as UTC ISO-8601 text, whole doubles as integers.
     */
    public static final Gson GSON_UTCDATE_NORMNUMBER = new GsonBuilder()
            .registerTypeAdapter(Date.class, GsonUTCDateAdapter.getInstance())
            .registerTypeAdapter(Double.class, DoubleSerializer.getInstance())
            .create();
}
