/*
 * Runs a Thrift thread-pool server on its own thread, with framed transport and a processor that
 * subclasses install in applyProcessor. startThriftServer uses the configured port, or, when the
 * port is not positive, keeps trying random ports until a run reports itself active. run sets
 * active just before serve blocks and clears it if anything in it throws.
 */
package common.api.impl.thrift;

import java.net.InetSocketAddress;
import java.util.Date;

import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;

public abstract class NThriftServer implements Runnable {

    private final String threadName;

    private final String serviceName;

    public int port;
    public String host;
    
    private final int minWorker;

    private final int maxWorker;

    private Thread thread;

    /**
     * Volatile because run writes it on the server thread while startThriftServer polls it on the
     * calling thread.
     */
    private volatile boolean active;

    public NThriftServer(String _serviceName, String _threadName, String _host,
            int _port, int _minWorker, int _maxWorker) {
        this.threadName = _threadName;
        this.serviceName = _serviceName;
        this.host = _host;
        this.port = _port;
        this.minWorker = _minWorker;
        this.maxWorker = _maxWorker;
        this.thread = null;
        this.active = false;
    }

    @Override
    public void run() {
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            TServerSocket serverTransport = new TServerSocket(address);
            TThreadPoolServer.Args options = new TThreadPoolServer.Args(serverTransport);
            applyProcessor(options);
            // Frames are limited to 1024 * 32 * 16 = 524288 bytes; NThriftClient also wraps its
            // socket in a framed transport, so both ends use the same framing.
            options.transportFactory(new TFramedTransport.Factory(1024 * 32 * 16));
            options.minWorkerThreads = minWorker;
            options.maxWorkerThreads = maxWorker;
            TThreadPoolServer server = new TThreadPoolServer(options);
              
            System.out.println("[" + this.serviceName + "] " + new Date().toString() + " - Starting at " + host + ":" + port);
            // Set before serve because serve blocks for the server's lifetime; a failed bind
            // throws earlier, in the TServerSocket constructor, so it never gets here.
            active = true;
            server.serve();
        } catch (Exception e) {
            e.printStackTrace();
            active = false;
        }
    }

    public abstract void applyProcessor(TThreadPoolServer.Args args);

    public void startThriftServer() throws InterruptedException {
        if (this.thread != null) return;
        if (this.port > 0) {
            this.thread = new Thread(this);
            this.thread.setName(this.threadName);
            this.thread.start();     
        } else {
            // no port given: try random ports until one of the server threads comes up
            while(!this.active){
                 // Yields 10000 to 49999; for example Math.random() = 0.5 gives 20000 + 10000 =
                 // 30000. Each pass starts a new thread, then waits 2 seconds before active is
                 // checked again.
                 this.port = (int) (Math.random() * 40000) + 10000;            
                this.thread = new Thread(this);
                this.thread.setName(this.threadName);
                this.thread.start();     
                Thread.sleep(2000);
            }
        } 
       
    }

    public int getPort() {
        return this.port;
    }
}
