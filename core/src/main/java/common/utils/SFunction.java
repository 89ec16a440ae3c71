/*
 * Callback that keeps a parameter from construction and later runs on an argument.
 */
package common.utils;

public abstract class SFunction<U, V> {

    public final U initParam;

    public SFunction(U o) {
        this.initParam = o;
    }

    public abstract void run(V o);
}
