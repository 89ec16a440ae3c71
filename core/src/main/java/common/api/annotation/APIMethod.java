package common.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an APIResource method as the action for a request method name, such as GET or POST.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface APIMethod {

	/**
	 * Key in the resource's action map. Two methods with the same name keep only one.
	 */
	String name();

}
