package vn.leveldb.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Stand-in for the maker's LevelDB library: values stored as UTF-8 JSON, dates as epoch
 * milliseconds so they round-trip.
 */
public class Converter_UTF8JSON<V> {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final Class<V> type;

    public Converter_UTF8JSON(Class<V> type) {
        this.type = type;
    }

    public byte[] toBytes(V value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public V fromBytes(byte[] bytes) {
        return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }
}
