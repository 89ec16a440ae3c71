package common.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type List&lt;K&gt;, for Gson to parse a JSON array into items of a class known at run time.
 */
public class ListOfJson<K> implements ParameterizedType {

    private final Class<K> type;

    public ListOfJson(Class<K> type) {
        this.type = type;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // One argument, so the type reads as List<K>.
        return new Type[]{type};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        // No owner, because List is a top-level type.
        return null;
    }
}
