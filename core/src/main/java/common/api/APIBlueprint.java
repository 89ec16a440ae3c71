/*
 * Groups resources under one name prefix. The constructor scans the concrete class's own declared
 * fields of an APIResource type that carry APIRoute. For each one it builds a fresh instance from
 * the route path through a public String constructor and registers it. The field itself is left
 * unassigned, and any failure is printed and skipped.
 */
package common.api;

import common.api.annotation.APIRoute;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class APIBlueprint {
	
	public final String name;
	private final Map<String, APIResource> resourceMap;


	public APIBlueprint(String name) {
		this.name = name;
		resourceMap = new HashMap<>();
		Class<?> me = this.getClass();
		Field[] declaredFields = me.getDeclaredFields();
		for (Field field : declaredFields) {
			Class<?> type = field.getType();
			if (APIResource.class.isAssignableFrom(type)) {
				Annotation[] annotations = field.getAnnotations();
				for (Annotation annotation : annotations) {
					if (annotation instanceof APIRoute) {
						try {
							APIRoute route = (APIRoute)annotation;
							Constructor<?> constructor = type.getConstructor(String.class);
							APIResource res = (APIResource) constructor.newInstance(route.path());
							addResource(res);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}

	public Map<String, APIResource> getResources() {
		return resourceMap;
	}

	/**
	 * Resources are keyed by name, so one with a name already present replaces the earlier one.
	 * Its full name becomes the blueprint name followed directly by its own.
	 */
	public APIBlueprint addResource(APIResource res) {
		resourceMap.put(res.name, res);
		res.setNameprefix(name);
		return this;
	}

}
