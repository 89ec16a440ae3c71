package common.api.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Object pool, use for data create but need to reuse.
 * @param <V> is data
 */
public class SObjectPool<V> {
    /**
     * Idle objects ready for reuse; the queue is not capped by itself, only free checks the limit.
     */
    protected final ConcurrentLinkedQueue<V> poolQueue;
    protected final SCreateFunction<V> creator;
    /**
     * Upper bound on idle objects kept, checked only when an object is freed.
     */
    protected int size;
    protected SFunction onFree;
    protected SFunction onFreeFail;

    /**
     * Object pool, use for data create but need to reuse.
     * @param creator Function for create new data if not having one
     * @param maxSize Number of data can have in object pool
     */
    public SObjectPool(SCreateFunction<V> creator, int maxSize) {
        this(creator, 0, maxSize);
    }

    /**
     * Object pool, use for data create but need to reuse.
     * @param creator Function for create new data if not having one
     * @param initSize Number of data to pre-created
     * @param maxSize Number of data can have in object pool
     */
    public SObjectPool(SCreateFunction<V> creator, int initSize, int maxSize){
        this.creator = creator;
        this.poolQueue = new ConcurrentLinkedQueue<>();
        this.size = maxSize;
        this.onFree = null;
        this.onFreeFail = null;
        // Pre-creates initSize objects; these may exceed maxSize because no check is made here.
        if (initSize > 0){
            for (int i = 0; i < initSize; i ++){
                poolQueue.add(creator.create());
            }
        }
    }

    /**
     * Never blocks and never returns an empty result from the queue: when nothing is idle, a new
     * object is created and the pool size is unaffected.
     */
    public V get(){
        V val = poolQueue.poll();
        if (val == null){
            return creator.create();
        }
        return val;
    }

    /**
     * Function to run when object free success
     * @param func function run with the freed object
     */
    public void setOnFree(SFunction func){
        this.onFree = func;
    }

    /**
     * Function to run when object free fails because the pool is full
     * @param func function run with the rejected object
     */
    public void setOnFreeFail(SFunction func){
        this.onFreeFail = func;
    }

    public int getMaxSize() {
        return size;
    }

    /**
     * Lowering the limit does not evict idle objects; it only makes later frees fail until the
     * queue drains below it.
     */
    public void setMaxSize(int _value) {
        this.size = _value;
    }

    public int getCurrentSize() {
        return poolQueue.size();
    }

    /**
     * Release object to queue
     * @param obj stored object
     */
    public void free(V obj){
        // Size check and add are separate steps, so concurrent frees can push the queue slightly
        // past the limit.
        if (poolQueue.size() < this.size){
            poolQueue.add(obj);
            if (onFree != null)
                onFree.run(obj);
        } else {
            // A rejected object is dropped from the pool; the callback is the only chance to
            // dispose of it.
            if (onFreeFail != null){
                onFreeFail.run(obj);
            }
        }
    }
}
