package common.api;

/**
 * Turns a transport's raw input into an APIRequest.
 */
public interface APIInputConverter {

	/**
	 * Input is typed Object so each transport can pass its own raw request type.
	 */
	APIRequest convert(Object input);

}
