/*
 * A named group of action handlers. Construction scans the concrete class's own methods for
 * APIMethod annotations and wraps each one in an ActionHandler that invokes it on this instance.
 * setAction adds or replaces handlers by hand. Routers copy actionMap into their handler table, so
 * action names serve as request method keys.
 */
package common.api;

import common.api.annotation.APIMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIResource {

	public final String name;
	public final Map<String, APIActionHandler> actionMap;
	private String fullname;
	private final APIResource self;

	/**
	 * The wrapped method must take an APIRequest and an APIResponder, in that order.
	 */
	public class ActionHandler implements APIActionHandler {
		
		private Method method;

		public ActionHandler(Method method) {
			this.method = method;
			method.setAccessible(true);
		}

		@Override
		public void handle(APIRequest request, APIResponder responder) {
			try {
				// Any exception, including one thrown inside the method, is printed and swallowed,
				// so the responder gets no reply unless the method already sent one.
				method.invoke(self, request, responder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public APIResource(String name) {
		this.name = name;
		this.fullname  = name;
		this.actionMap = new HashMap<>();
		this.self = this;
		Class<? extends APIResource> me = this.getClass();
		// getDeclaredMethods covers only the runtime class, not inherited methods. If two methods
		// share an action name, whichever is seen last wins, and that order is not fixed.
		Method[] declaredMethods = me.getDeclaredMethods();
		for (Method method : declaredMethods) {
			Annotation[] annotations = method.getAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation instanceof APIMethod) {
					String actionName = ((APIMethod)annotation).name();
					actionMap.put(actionName, new ActionHandler(method));
				}
			}
		}
	}

	public String getFullResource() {
		return fullname;
	}
	
	public void setNameprefix(String pref) {
		// The prefix is joined with no separator: prefix "api" and name "/users" give "api/users".
		fullname = pref + name;
	}

	public void setAction(String action, APIActionHandler actionHandler) {
		actionMap.put(action, actionHandler);
	}

	public APIActionHandler getAction(String action) {
		return actionMap.get(action);
	}

	/**
	 * Compares paths segment by segment after dropping empty ones; a {..} pattern segment matches
	 * anything, and literal parts are case-sensitive. Example: "/users/42/" against "/users/{id}"
	 * gives [users, 42] and [users, #], which have equal length; users matches and # skips, so the
	 * result is true. "/users" gives false on length.
	 */
	public static boolean isMapped(String resource, String patternStr) {
		String[] parts = patternStr.split("\\/");
		List<String> pattern = new ArrayList<String>();
		for (String part : parts) {
			if (!part.isEmpty()) {
				if (part.startsWith("{") && part.endsWith("}")) {
					pattern.add("#");
				} else {
					pattern.add(part);
				}
			}
		}
		parts = resource.split("\\/");
		List<String> res = new ArrayList<>();
		for (String part : parts) {
			if (!part.isEmpty()) {
				res.add(part);
			}
		}
		if (pattern.size() != res.size()) return false;
		for (int i = 0; i < res.size(); i++) {
			String resourcePart = res.get(i);
			String patternPart = pattern.get(i);
			if ("#".equals(patternPart)) continue;
			if (!resourcePart.equals(patternPart))       return false;
		}
		return true;
	}

}
