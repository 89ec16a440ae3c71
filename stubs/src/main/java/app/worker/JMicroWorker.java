package app.worker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's task scheduler: runs each launched task after its wait and then every
 * repeat period, on daemon threads.
 */
public class JMicroWorker {

    private static final JMicroWorker INSTANCE = new JMicroWorker();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "JMicroWorker");
        thread.setDaemon(true);
        return thread;
    });

    public static JMicroWorker getInstance() {
        return INSTANCE;
    }

    public void launch(JMicroWorkerOptions opt) {
        executor.scheduleAtFixedRate(() -> {
            // A failed run is reported and the task still runs again.
            try {
                opt.task.run();
            } catch (RuntimeException ex) {
                System.err.println(opt.name + ": " + ex);
            }
        }, opt.waitMillis, opt.repeatMillis, TimeUnit.MILLISECONDS);
    }
}
