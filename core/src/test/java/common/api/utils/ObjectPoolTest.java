/*
 * Tests the two object pools. SObjectPool keeps at most its limit of freed objects and reports
 * each free to either the onFree or the onFreeFail callback. TimeoutObjectPool hands a freed
 * object out again only after a delay.
 */
package common.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObjectPoolTest {

    /**
     * Records every object passed to run, so the test can tell which callback fired for which
     * object.
     */
    static class Recorder extends SFunction<String, Object> {
        final List<Object> seen = new ArrayList<>();

        Recorder(String name) {
            super(name);
        }

        @Override
        public void run(Object obj) {
            seen.add(obj);
        }
    }

    @Test
    public void poolReusesUpToItsLimitAndReportsFrees() {
        // With a limit of 1, the pool holds at most one freed object.
        SObjectPool<Object> pool = new SObjectPool<>(Object::new, 1);
        Recorder freed = new Recorder("freed");
        Recorder rejected = new Recorder("rejected");
        pool.setOnFree(freed);
        pool.setOnFreeFail(rejected);
        Object a = pool.get();
        Object b = pool.get();
        assertNotSame(a, b);
        pool.free(a);
        // a already fills the single slot, so b is rejected and goes to onFreeFail.
        pool.free(b);
        assertEquals(1, pool.getCurrentSize());
        assertEquals(List.of(a), freed.seen);
        assertEquals(List.of(b), rejected.seen);
        assertSame(a, pool.get());
    }

    @Test
    public void timeoutPoolReusesOnlyAfterTheTimeout() throws InterruptedException {
        TimeoutObjectPool<Object> pool = new TimeoutObjectPool<>(Object::new, 2, 100);
        Object a = pool.get();
        pool.free(a);
        // Right after being freed, a is not handed out again, and the pool makes a new object.
        assertNotSame(a, pool.get());
        // After sleeping 2.1 s, the pool is expected to return a.
        Thread.sleep(2100);
        assertSame(a, pool.get());
    }
}
