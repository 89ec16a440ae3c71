package app.worker;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's task scheduler: a named task, its first delay and its period.
 */
public class JMicroWorkerOptions {

    final String name;
    long waitMillis;
    long repeatMillis;
    Runnable task;

    public JMicroWorkerOptions(String name) {
        this.name = name;
    }

    public JMicroWorkerOptions wait(long time, TimeUnit unit) {
        waitMillis = unit.toMillis(time);
        return this;
    }

    public JMicroWorkerOptions repeat(long time, TimeUnit unit) {
        repeatMillis = unit.toMillis(time);
        return this;
    }

    public JMicroWorkerOptions setTask(Runnable task) {
        this.task = task;
        return this;
    }
}
