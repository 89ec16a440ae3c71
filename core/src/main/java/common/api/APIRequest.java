/*
 * Transport-neutral request that each protocol implements. The router reads its resource and
 * method and stores path variables that handlers read back with getVar.
 */
package common.api;

import java.util.HashMap;
import java.util.Map;

public abstract class APIRequest {
	
	/**
	 * Keyed by the lower-cased variable names from the router; a later put for the same name
	 * overwrites the earlier value.
	 */
	private Map<String, String> vars = new HashMap<>();
	private String resourcePattern;

	abstract public String getResource();

	abstract public String getMethod();
	
	abstract public String getParams(String name);
	
	abstract public Map<String, String> getParams();

	abstract public String getHeader(String name);

	abstract public Map<String, String> getHeaders();

	abstract public String getContent();
	
	public void putVar(String name, String value) {
		this.vars.put(name, value);
	}
	
	public String getVar(String name) {
		return this.vars.get(name);
	}
	
	public abstract void putAttribute(String name, Object value);
	
	public abstract Object getAttribute(String name);

	abstract public void putConnectionData(String key, String value);
	
	abstract public String getConnectionData(String key);
	
	abstract public Map<String, String> getConnectionData();

	/**
	 * Returns null unless an implementation overrides it.
	 */
	public String getCallback() {
		return null;
	}
	
	abstract public String getClientIP();

}
