/*
 * Lists the transports that APIFactory can build a server or client for.
 */
package common.api;

public enum APIProtocol {

	HTTP,
	WEBSOCKET,
	THRIFT
	
}
