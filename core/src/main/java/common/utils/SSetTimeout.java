/*
 * Runs a callback once, after a delay, on its own thread, which the constructor starts at once.
 * cancel interrupts that thread, which stops the callback if it is still sleeping.
 */
package common.utils;

public class SSetTimeout {

    private static int SLEEPING = 1;
    private static int EXECUTED = 2;
    private SFunction function;
    private long timeout;
    private Thread thd;
    private volatile int state;

    public SSetTimeout(SFunction _fn, long _timeout) {
        this.function = _fn;
        this.timeout = _timeout;
        this.state = SLEEPING;

        thd = new Thread(new Execute());
        thd.start();
    }

    /**
     * true means the callback had already begun, so cancelling came too late; the interrupt does
     * not stop a callback that is already running.
     */
    public boolean cancel() {
        thd.interrupt();
        return this.state == EXECUTED;
    }

    private class Execute implements Runnable {

        @Override
        public void run() {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
                return;
            }
            // The state is set before the callback runs, so a cancel made while it runs still
            // reports it as executed.
            state = EXECUTED;
            function.run(function.initParam);
        }
    }
}
