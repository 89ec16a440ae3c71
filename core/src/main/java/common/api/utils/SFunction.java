/*
 * Callback that keeps a value given at construction and is run with one object.
 */
package common.api.utils;

public abstract class SFunction<U, V> {
    public final U initParam;
    public SFunction(U o){
        this.initParam = o;
    }
    public abstract void run(V obj);
}
