/*
 * Base for protocol clients bound to one endpoint URI; subclasses supply synchronous and
 * asynchronous calls and close.
 */
package common.api;

import java.net.URI;

public abstract class APIClient<V> {
	
	protected Class<V> type;
	protected URI uri;
	
	public APIClient(URI endpointURI, Class<V> type) {
		this.type = type;
		this.uri = endpointURI;
	}

	public abstract APIResponse call(APIRequest request);
	
	public abstract void callAsync(APIRequest request, APIResponseHandler handler);
	
	abstract public void close();
	
	public URI getEnpointURI() {
		return uri;
	}

}
