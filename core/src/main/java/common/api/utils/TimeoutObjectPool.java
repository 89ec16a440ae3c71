/*
 * Extends the object pool so that a freed object is held back for a timeout before it can be taken
 * again. free wraps the object with an expiry time and pushes it onto the worker's queue. A daemon
 * thread started by the constructor scans that queue about once a second. It hands each expired
 * object to the base free, which adds it to the pool and runs onFree. The waiting queue and the
 * pool queue share one maximum size.
 */
package common.api.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TimeoutObjectPool<V> extends SObjectPool<V>{
    private int timeout;
    private CollectorWorker worker;
    private static class WaitingItem<A>{
        public long expire;
        public A data;
    }

    public TimeoutObjectPool(SCreateFunction<V> creator, int maxSize){
        // The default hold time is 5000 ms.
        this(creator, 0, maxSize, 5000);
    }

    public TimeoutObjectPool(SCreateFunction<V> creator, int maxSize, int timeout){
        this(creator, 0, maxSize, timeout);
    }

    public TimeoutObjectPool(SCreateFunction<V> creator, int initSize, int maxSize, int timeout) {
        super(creator, initSize, maxSize);
        this.timeout = timeout;
        worker = new CollectorWorker();
        Thread t = new Thread(worker);
        t.setName("TimeoutObjectPool Worker");
        t.setDaemon(true);
        t.start();
    }

    private void superFree(V v){
        super.free(v);
    }

    @Override
    public void free(V v){
        if (v == null)
            return;
        // Held items count toward the limit too: with a maximum of 10, 6 pooled and 4 waiting, the
        // object goes to onFreeFail.
        if (poolQueue.size() + worker.queue.size() < this.size){
            WaitingItem<V> w = new WaitingItem<>();
            w.expire = System.currentTimeMillis() + timeout;
            w.data = v;
            worker.push(w);
        } else {
            if (onFreeFail != null)
                onFreeFail.run(v);
        }
    }

    private class CollectorWorker implements Runnable{
        public final ConcurrentLinkedQueue<WaitingItem<V>> queue;

        public CollectorWorker(){
            this.queue = new ConcurrentLinkedQueue<>();
        }

        public void push(WaitingItem<V> item){
            queue.add(item);
        }

        @Override
        public void run() {
            while (true){
                long time = System.currentTimeMillis();
                while (!queue.isEmpty()){
                    WaitingItem<V> peek = queue.peek();
                    // Every item gets the same timeout, so items queue in expiry order and the
                    // scan can stop at the first one not yet due.
                    if (peek.expire < time){
                        queue.poll();
                        superFree(peek.data);
                    } else {
                        break;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex){
                    break;
                }
            }
        }
    }

}
