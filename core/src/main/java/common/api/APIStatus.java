/*
 * Request outcomes paired with HTTP-style status codes.
 */
package common.api;

public enum APIStatus {
	
	OK(200), 
	INVALID(400), 
	NOT_FOUND(404), 
	EXISTED(409), 
	ERROR(500),
	FORBIDDEN(403), 
	UNAUTHORIZED(401), 
	MAINTENANCE(501);

	public final int value;
	
	private APIStatus(int v) {
		value = v;
	}

	/**
	 * Linear search over all constants; a code not listed, such as 302, returns null.
	 */
	static public APIStatus findByValue(int v) {
		APIStatus[] values = APIStatus.values();
		for (APIStatus status : values) {
			if (status.value == v) return status;
		}
		return null;
	}

}
