package common.api.impl.thrift;

import org.apache.thrift.TException;

/**
 * Work that NThriftClient.excute runs with a client taken from its pool.
 */
public interface NThriftFunction<V, X> {

    /**
     * Returning null counts as a failed attempt, just as throwing does, and leads to the next
     * retry.
     */
    X run(V client) throws TException;
}
