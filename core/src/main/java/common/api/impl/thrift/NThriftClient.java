package common.api.impl.thrift;

import common.api.utils.SCreateFunction;
import common.api.utils.SObjectPool;

import org.apache.log4j.Logger;
import org.apache.thrift.TConfiguration;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Pools Thrift clients that speak binary protocol over framed transport. Subclasses only turn a
 * ready protocol into their concrete client.
 */
public abstract class NThriftClient<V extends TServiceClient> {
    
    private static final Logger logger = Logger.getLogger(NThriftClient.class);
    
    private String host = null;
    private int port = 0;

    private SCreateFunction<V> clientCreator;

    private String name;

    protected SObjectPool<V> clientPool;
    
    public int RETRY = 0;
    
    public int TIMEOUT = 1666;

    public NThriftClient(String _name, int _clientPoolSize) {
        
        this.name = _name;
        
        clientCreator = new SCreateFunction<V>() {
            @Override
            public V create() {
                // Returns null until init has set a host and a non-zero port. Callers treat a null
                // client as a failed attempt.
                if (host == null || host.isEmpty() || port == 0) {
                    logger.error(name + " invalid [host:port] " + host + ":" + port + ". Need init HOST & PORT.");
                    return null;
                }
                // Socket read timeout is 60000 ms and connect timeout is 150 ms, so an unreachable
                // host fails fast.
                TFramedTransport tfTransport;
                try {
                    TTransport transport = new TSocket(new TConfiguration(), host, port, 60000, 150);
                    tfTransport = new TFramedTransport(transport);
                    tfTransport.open();
                } catch (Exception ex) {
                    logger.error(name + " " + host + ":" + port +  "  " + ex.getMessage(), ex);
                    return null;
                }
                // Strings are limited to 1024 * 32 * 16 = 524288 bytes and containers to 64
                // elements. This matches the server's frame size.
                TProtocol protocol = new TBinaryProtocol(tfTransport, (1024 * 32 * 16), 64);
                return onCreateClient(protocol);
            }
        };

        clientPool = new SObjectPool<>(clientCreator, _clientPoolSize);
    }
    
    protected abstract V onCreateClient(TProtocol protocol);

    public void init(String _host, int _port) {
        host = _host;
        port = _port;
    }

    public void setConnectionPoolSize(int _size) {
        clientPool.setMaxSize(_size);
    }

    /**
     * With RETRY = 2 there are three attempts: a pooled client, then two fresh connections. Only
     * the middle one is followed by a TIMEOUT sleep. A null result also counts as a failure.
     * Returns null when every attempt fails, or when the wait before a retry is interrupted.
     */
    public <X> X excute(NThriftFunction<V, X> func) {
        V client;
        // the first attempt uses a pooled client, retries open a fresh connection
        for (int retry = RETRY; retry >= 0; retry--) {
            client = null;
            try {
                client = retry == RETRY ? clientPool.get() : clientCreator.create();
                if (client != null) {
                    X result = func.run(client);
                    // Fresh clients from retries also go into the pool here. A client whose call
                    // throws is closed instead.
                    clientPool.free(client);
                    if (result != null) {
                        return result;
                    }
                }
            } catch (Exception ex) {
                logger.error(name + " " + ex.getMessage(), ex);
                if (client != null) {
                    client.getInputProtocol().getTransport().close();
                }
            }
            if (retry != RETRY && retry > 0) {
                try {
                   Thread.sleep(TIMEOUT);
                } catch(Exception exx) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }
    
    public void close() {
        
    }
}
