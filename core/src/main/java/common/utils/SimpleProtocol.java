/*
 * Names three protocol options: HTTP, WebSocket and Thrift.
 */
package common.utils;

public enum SimpleProtocol {
	HTTP,
	WEBSOCKET,
	THRIFT
}
