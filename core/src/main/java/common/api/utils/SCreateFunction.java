/*
 * Factory callback that SObjectPool calls to build a new value when it has none to hand out.
 */
package common.api.utils;

public interface SCreateFunction<V> {
    V create();
}
