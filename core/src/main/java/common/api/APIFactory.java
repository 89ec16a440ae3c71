/*
 * Maps an APIProtocol to a concrete server or client. A null protocol gives null. A client whose
 * URI cannot be parsed or whose constructor throws has the exception printed and also gives null.
 */
package common.api;

import common.api.impl.http.HTTPClient;
import common.api.impl.http.HTTPServer;
import common.api.impl.thrift.ThriftClient;
import common.api.impl.thrift.ThriftServer;
import common.api.impl.websocket.WSClient;
import common.api.impl.websocket.WSServer;

import java.net.URI;

public class APIFactory {

	public static APIServer createAPIServer(APIProtocol prot, String serverName) {
		if (prot == null) return null;
		switch (prot) {
		case HTTP:
			return new HTTPServer(serverName);
		case WEBSOCKET:
			return new WSServer(serverName);
		case THRIFT:
			return new ThriftServer(serverName);
		}
		return null;
	}
	
	/**
	 * Thrift clients made here get a connection pool size of 32.
	 */
	public static <V> APIClient<V> createAPIClient(APIProtocol prot, String uri, Class<V> type) {
		if (prot == null) return null;
		try {
			switch (prot) {
			case HTTP:
				return new HTTPClient<V>(new URI(uri), type);
			case WEBSOCKET:
				return new WSClient<V>(new URI(uri), type);
			case THRIFT:
				return new ThriftClient<V>(new URI(uri), type, 32);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The pool size reaches only the Thrift client; HTTP and WebSocket clients ignore it.
	 */
	public static <V> APIClient<V> createAPIClient(APIProtocol prot, String uri, Class<V> type, int conPoolSize) {
		if (prot == null) return null;
		try {
			switch (prot) {
			case HTTP:
				return new HTTPClient<V>(new URI(uri), type);
			case WEBSOCKET:
				return new WSClient<V>(new URI(uri), type);
			case THRIFT:
				return new ThriftClient<V>(new URI(uri), type, conPoolSize);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
