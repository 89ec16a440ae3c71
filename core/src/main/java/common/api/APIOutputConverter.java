package common.api;

/**
 * Turns an APIResponse into the object that the transport sends.
 */
public interface APIOutputConverter {

	/**
	 * Result is typed Object so each transport gets its own native response type.
	 */
	Object convert(APIResponse response);

}
