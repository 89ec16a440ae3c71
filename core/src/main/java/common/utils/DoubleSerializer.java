/*
 * Gson serializer that writes a whole-valued double as an integer JSON number and leaves other
 * doubles as they are, shared through one lazily created instance.
 */
package common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DoubleSerializer implements JsonSerializer<Double> {

    private DoubleSerializer() {
    }

    public static DoubleSerializer getInstance() {
        return ObjectAdapterHolder.INSTANCE;
    }

    @Override
    public JsonElement serialize(Double f, Type type, JsonSerializationContext jsc) {
        // A value of 3.0 equals its long value 3, so it is written as 3; 3.5 truncates to 3, does
        // not match, and is written as 3.5.
        if (f.longValue() == f)
        {
            return new JsonPrimitive(f.longValue());
        }
        return new JsonPrimitive(f);
    }

    private static class ObjectAdapterHolder {

        private final static DoubleSerializer INSTANCE = new DoubleSerializer();
    }
}
