/*
 * Lets server-side handlers read path, method, query parameters, headers, body and attributes of
 * an incoming Simple request through APIRequest. Cookies are read from the request and written to
 * the paired response.
 */
package common.api.impl.http;

import common.api.APIRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.http.Address;
import org.simpleframework.http.Cookie;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * APIRequest view over a Simple HTTP request and response pair; cookies serve as connection data.
 */
public class HTTPRequest extends APIRequest{
	private final Request req;
	private final Response resp;
	public HTTPRequest(Request req,Response resp) {
		this.req = req;
		this.resp = resp;
	}
	@Override
	public String getResource() {
		Address adr = req.getAddress();
		return adr.getPath().toString();
	}
	@Override
	public String getMethod() {
		return req.getMethod();
	}
	@Override
	public String getParams(String query) {
		return req.getParameter(query);
	}
	@Override
	public String getHeader(String name) {
		return req.getValue(name);
	}
	
	/**
	 * An IO failure while reading the body is printed and yields null.
	 */
	@Override
	public String getContent() {
		try {
			return req.getContent();
		}catch(IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	@Override
	public Map<String, String> getParams() {
		// Only query parameters are returned here.
		return req.getQuery();
	}

	@Override
	public void putAttribute(String name, Object value) {
		req.getAttributes().put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}
	@Override
	public void putConnectionData(String name, String value) {
		resp.setCookie(name, value);
	}
	@Override
	public String getConnectionData(String name) {
		Cookie cookie = req.getCookie(name);
		if(cookie == null) {
			return null;
		}
		return cookie.getValue();
	}
	/**
	 * Headers whose value is null are skipped, and a repeated header name yields one entry taken
	 * from getValue.
	 */
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> map=new HashMap<>();
		List<String> names = req.getNames();
		for(String name:names) {
			String value=req.getValue(name);
			if(value != null)
				map.put(name, value);
		}
		return map;
	}
	@Override
	public Map<String, String> getConnectionData() {
		Map<String, String> map=new HashMap<>();
		List<Cookie> cookies=req.getCookies();
		for(Cookie c:cookies) {
			map.put(c.getName(), c.getValue());
		}
		return map;
	}
	/**
	 * Returns the X-Forwarded-For value whole, which can hold several comma-separated addresses;
	 * without it, returns the socket peer's host string.
	 */
	@Override
	public String getClientIP() {
		String ipStr=req.getValue("X-Forwarded-For");
		if(ipStr != null) return ipStr;
		return req.getClientAddress().getHostString();
	}
	
	
	
}
