/*
 * Reply envelope holding a status and numeric code, optional headers, a list of data items with a
 * total, a message and a callback. Most constructors and setStatus derive code from the status.
 * The constructor taking an int code and setCode let the code differ from it.
 */
package common.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIResponse<V> {

	public APIStatus status;
	public Integer code;
	public Map<String, String> headers;
	public List<V> data;
	public Long total;
	public String message;
	public String callback;
	/**
	 * Being transient, it is skipped by Gson and Java serialization, and the copy constructor does
	 * not carry it over.
	 */
	private transient String rawText;

	public APIResponse() {
	}

	public APIResponse(APIStatus status, String message) {
		this.code = status.value;
		this.status = status;
		this.message = message;
	}

	public APIResponse(APIStatus status, int code, String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}

	public APIResponse(APIStatus status, String message, List<V> data) {
		this.status = status;
		this.code = status.value;
		this.message = message;
		this.data = data;
	}

	public APIResponse(APIStatus status, String message, V data) {
		this.status = status;
		this.code = status.value;
		this.message = message;
		this.data = new ArrayList<>();
		this.data.add(data);
	}

	/**
	 * Status must be non-null. Code is re-read from it, so a custom code is lost, and the data
	 * list and headers map are shared with the source, not copied.
	 */
	public APIResponse(APIResponse resp) {
		this.status = resp.status;
		this.code = resp.status.value;
		this.message = resp.message;
		this.data = resp.data;
		this.callback = resp.callback;
		this.headers = resp.headers;
		this.total = resp.total;
	}

	public void setHeader(String name, String value) {
		if (this.headers == null) this.headers = new HashMap<>();
		this.headers.put(name, value);
	}

	public void setStatus(APIStatus status) {
		this.status = status;
		this.code = status.value;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Copies the given list into a fresh one; a null argument throws.
	 */
	public void setContent(List data) {
		this.data = new ArrayList<>();
		this.data.addAll(data);
	}

	public void addContent(V data) {
		if (this.data == null) this.data = new ArrayList<>();
		this.data.add(data);
	}
	
	public V getFirst() {
		return (data == null || data.isEmpty()) ? null : data.get(0);
	}

	public void setMessage(String msg) {
		this.message = msg;
	}
	
	public void setTotal(Long value) {
		this.total = value;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public APIStatus getStatus() {
		// A response with no status, such as one from the no-arg constructor, reads as INVALID.
		return status == null ? APIStatus.INVALID : status;
	}

	public int getCode() {
		// Unboxes code, so it throws while code is still null.
		return code;
	}

	public List getContent() {
		return data;
	}

	public String getMessage() {
		return message;
	}
	
	public String getRawText() {
		return rawText;
	}
	
	public void setRawText(String value) {
		rawText = value;
	}
	

}
