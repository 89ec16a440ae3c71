/*
 * Converts java.util.Date to and from JSON text through java.time, with one shared instance that
 * GsonUtils registers for Date. Writing always uses the fixed pattern in UTC, while reading
 * accepts any text that Instant.parse takes.
 */
package common.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Gson adapter that writes and reads dates as UTC ISO-8601 text with milliseconds, for example
 * "2024-03-15T08:30:00.250Z", so a date round-trips exactly.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The zone is required: a pattern with date fields cannot format an Instant without one, and
     * the literal Z then follows UTC fields.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private GsonUTCDateAdapter() {
    }

    /**
     * The holder class creates the instance on first call, and class initialization makes that
     * thread-safe.
     */
    public static GsonUTCDateAdapter getInstance() {
        return ObjectAdapterHolder.INSTANCE;
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsc) {
        return new JsonPrimitive(FORMAT.format(date.toInstant()));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) {
        try {
            return Date.from(Instant.parse(json.getAsString()));
        } catch (Exception ex) {
            // Any parse failure, such as text without the Z, is rethrown as Gson's
            // JsonParseException.
            throw new JsonParseException(ex);
        }
    }

    private static class ObjectAdapterHolder {

        private final static GsonUTCDateAdapter INSTANCE = new GsonUTCDateAdapter();
    }
}
