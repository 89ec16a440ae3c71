package common.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an APIResource field of an APIBlueprint with the path of the resource made for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface APIRoute {

	/**
	 * Required, since the annotation has no default, so every use must give a path.
	 */
	String path();

}
