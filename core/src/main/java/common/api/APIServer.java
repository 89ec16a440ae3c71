/*
 * Servers are set up before starting: the tests set container, configuration and hooks first, then
 * startRandomPort with port 0 returns the bound port, and a timeout of 0 lets late answers
 * through.
 */
package common.api;

import java.io.IOException;

/**
 * Transport-neutral server that routes requests through an APIContainer.
 */
public interface APIServer {

	void setConfiguration(String host, int port);

	void setContainer(APIContainer container);

	void start() throws IOException;

	int startRandomPort();

	void setBeforeRequest(APIActionHandler actionHandler);

	void setAfterRequest(APIRespActionHandler actionHandler);

	void setDefaultHandler(APIActionHandler actionHandler);

	void setInputConverter(APIInputConverter converter);

	/**
	 * The tests set 500 ms to get the timeout reply and 0 to let a late answer reach the client.
	 */
	void setTimeout(Long time);

	Long getTimeout();

}
