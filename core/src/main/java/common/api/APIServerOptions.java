/*
 * Plain settings holder for a server: timeout, thread pool bounds, host, port and name.
 */
package common.api;

public class APIServerOptions {

	public long requestTimeout;
	public long initThreadPoolSize;
	public long maxThreadPoolSize;
	
	public String host;
	public int port;
	
	public String serverName;

}
