/*
 * One node of the route tree: literal children, variable children keyed by lower-cased name, and
 * handlers keyed by request method or action name.
 */
package common.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIRouter {

	public final String segment;
	public final Map<String, APIRouter> route;
	public final Map<String, APIRouter> varSegments;
	public Map<String, APIActionHandler> handlers;

	public APIRouter(String seg) {
		this.segment = seg;
		this.route = new ConcurrentHashMap<>();
		this.varSegments = new ConcurrentHashMap<>();
		this.handlers = new HashMap<>();
	}

	public void importResource(APIResource res) {
		// Merges the resource's actions into this node, replacing any handler with the same key.
		this.handlers.putAll(res.actionMap);
	}

	public APIActionHandler getHandler(String method) {
		return this.handlers.get(method);
	}

}
