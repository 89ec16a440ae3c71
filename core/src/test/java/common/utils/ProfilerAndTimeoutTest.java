/*
 * Covers SProfiler timing per category and SSetTimeout running a callback once after a delay.
 * Complete finishes a future with the parameter given at construction, so a test can wait on the
 * callback without polling.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProfilerAndTimeoutTest {

    static class Complete extends SFunction<String, String> {
        final CompletableFuture<String> done = new CompletableFuture<>();

        Complete(String param) {
            super(param);
        }

        @Override
        public void run(String param) {
            done.complete(param);
        }
    }

    @Test
    public void profilerMeasuresStartedAndEndedCategories() throws InterruptedException {
        SProfiler profiler = new SProfiler("test", false);
        // -1 marks a category never started, and -2 one started but not yet ended.
        assertEquals(-1, profiler.getExcution("load"));
        // Ending a category that was never started records no data.
        profiler.endLog("load");
        assertNull(profiler.getData("load"));
        profiler.startLog("load");
        assertEquals(-2, profiler.getExcution("load"));
        Thread.sleep(20);
        profiler.endLog("load");
        assertTrue(profiler.getExcution("load") >= 20);
        SProfiler.ProfilerData data = profiler.getData("load");
        // The stored start and end give the same elapsed time that getExcution returns.
        assertEquals(profiler.getExcution("load"), data.end - data.start);
    }

    @Test
    public void setTimeoutRunsOnceWithItsParameterUnlessCancelled() throws Exception {
        Complete later = new Complete("param");
        SSetTimeout timeout = new SSetTimeout(later, 50);
        // Waits up to 5 s for the callback, which receives the constructor's parameter.
        assertEquals("param", later.done.get(5, TimeUnit.SECONDS));
        assertTrue(timeout.cancel());

        Complete cancelled = new Complete("never");
        assertFalse(new SSetTimeout(cancelled, 300).cancel());
        Thread.sleep(500);
        // Cancelling within the 300 ms delay must stop the callback, which still has not run 500
        // ms later.
        assertFalse(cancelled.done.isDone());
    }
}
