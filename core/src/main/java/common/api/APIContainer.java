/*
 * Builds and searches a tree of APIRouter nodes that maps request paths to action handlers. Every
 * registration goes through initRouter, which finds or creates one node per path segment, keeping
 * literal and {name} segments in separate child maps. Lookup splits the request path and walks the
 * tree with getRouter, which records matched variable segments on the request. It then asks the
 * node it reached for the handler of the request method. Nodes are shared, so a later registration
 * on the same path adds to or replaces handlers set earlier.
 */
package common.api;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIContainer {

	private final APIRouter router;
	private final List<APIBlueprint> blueprintList;
	public boolean debug = false;

	public APIContainer() {
		this(false);
	}

	public APIContainer(boolean debug) {
		router = new APIRouter("");
		this.blueprintList = new ArrayList<>();
		this.debug = debug;
	}

	public APIContainer addBlueprint(APIBlueprint blueprint) {
		// A blueprint already in the list, by equals, is ignored, so its resources are not
		// imported twice.
		if (blueprintList.contains(blueprint)) return this;
		blueprintList.add(blueprint);
		String bpPath = blueprint.name;
		// Resources land under the blueprint name as a path, then under each resource name:
		// blueprint "api" with resource "/users" ends at the node for api/users.
		APIRouter selectedRouter = initRouter(bpPath, router);
		Map<String, APIResource> resources = blueprint.getResources();
		Set<Map.Entry<String, APIResource>> entrySet = resources.entrySet();
		if (debug) System.out.println("SETUP RESOURCE FOR BP " + bpPath + " RES=" + entrySet);
		for (Map.Entry<String, APIResource> entry : entrySet) {
			String subPath = entry.getKey();
			APIResource res = entry.getValue();
			APIRouter endRouter = initRouter(subPath, selectedRouter);
			// Action names from the resource become handler keys on the node and are matched later
			// against the request method.
			endRouter.importResource(res);
		}
		return this;
	}

	public APIContainer addResource(APIResource res) {
		// A resource added directly is placed at its own name from the root, with no blueprint
		// prefix.
		APIRouter endRouter = initRouter(res.name, router);
		endRouter.importResource(res);
		if (debug) System.out.println("SETUP RESOURCE " + res.name + " RES=" + res);
		return this;
	}

	public APIContainer addRoute(String method, String path, APIActionHandler handler) {
		APIRouter endRouter = initRouter(path, router);
		// The list is split on commas without trimming, so "GET, POST" stores " POST" with a
		// leading space; a later route for the same path and method replaces this handler.
		for (String mtd : method.split(",")) {
			endRouter.handlers.put(mtd, handler);
		}
		if (debug) System.out.println("SETUP ROUTE METHOD=" + method + " PATH=" + path);
		return this;
	}

	public APIContainer addRoute(String path, APIActionHandler handler) {
		return addRoute("GET,POST", path, handler);
	}

	public APIContainer addRoute(APIActionHandler handler) {
		// The path comes from the handler's simple class name in lower case, e.g. a handler class
		// Ping is reached at /ping.
		String path = handler.getClass().getSimpleName().toLowerCase();
		return addRoute("GET,POST", "/" + path, handler);
	}

	public APIActionHandler getActionHandler(APIRequest req) {
		String resource = req.getResource();
		if (debug) System.out.println("CHECK RESOURCE " + resource);
		// A resource such as "/users/42/posts" splits to ["", "users", "42", "posts"], and the
		// walk skips the leading empty segment.
		String[] parts = resource.split("\\/");
		List<String> array = new ArrayList<>();
		array.addAll(Arrays.asList(parts));
		// A non-strict walk, so an unmatched path still yields the deepest router with handlers
		// passed on the way, or the root.
		APIRouter target = getRouter(array, router, req, false);
		if (debug) System.out.println("TARGET " + target + " " + target.handlers);
		// With no router found, the root node's handler for the method is used.
		if (target == null) {
			return router.getHandler(req.getMethod());
		}
		APIActionHandler actionHandler = target.getHandler(req.getMethod());
		if (debug) System.out.println("ACTION " + actionHandler + " METHOD=" + req.getMethod());
		return actionHandler;
	}

	// Resolves the router for the path segments, consuming them from array and storing matched path variables on the request;
	// a strict walk gives null when it cannot route every segment
	private APIRouter getRouter(List<String> array, APIRouter rootRouter, APIRequest req, boolean strict) {
		// Deepest router passed so far that has handlers; a non-strict walk returns it when a
		// segment cannot be matched.
		APIRouter lastAvailableRouter = rootRouter;
		APIRouter selectedRouter = rootRouter;
		List<String> parts = new ArrayList<>();
		// The loop runs over a copy while array shrinks as segments are consumed, so recursive
		// calls and array.clear() below can end the walk early.
		parts.addAll(array);
		if (debug)System.out.println("PARTS " + new Gson().toJson(array));
		for (String part : parts) {
			if (debug)System.out.println("----------\nPART = " + part);
			if (part.isEmpty()) {
				// Empty segments, such as the one before a leading slash, are consumed without
				// moving in the tree.
				array.remove(0);
				continue;
			}
			// Lookup uses the lower-cased segment, as initRouter does, but the stored variable
			// value keeps the request's original case.
			String vPart = part;
			part = part.toLowerCase();
			APIRouter next = null;
			// The list is already empty here once a variable branch has consumed the rest, so the
			// remaining entries of the copy are ignored.
			if (array.isEmpty()) {
				break;
			} else {
				array.remove(0);
			}
			// A literal child is tried first and wins over variable children for the same segment.
			next = selectedRouter.route.get(part);
			if (debug) System.out.println("NEXT GET ROUTE " +  next);
			if (next != null) {
				selectedRouter = next;
			} else {
				if (debug) System.out.println("VARS => " + new Gson().toJson(selectedRouter.varSegments.keySet()));
				if (selectedRouter.varSegments.size() > 0) {
					if (!array.isEmpty()) {
						Set<Map.Entry<String, APIRouter>> entrySet = selectedRouter.varSegments.entrySet();
						for (Map.Entry<String, APIRouter> entry : entrySet) {
							if (debug) System.out.println("STEP IN");
							// Each branch walks its own copy of the segments left, so a branch that
							// fails leaves them whole for the next one.
							List<String> rest = new ArrayList<>(array);
							// Example: with route /users/{id}/posts and request /users/42/posts,
							// "42" has no literal child, so the {id} branch walks ["posts"]. It
							// reaches the posts node, id=42 is stored and the list is cleared.
							next = getRouter(rest, entry.getValue(), req, true);
							if (debug) System.out.println("STEP OUT");
							if (next != null) {
								if (debug) System.out.println("PUT VAR " + entry.getKey() + " => " + part);
								selectedRouter = next;
								req.putVar(entry.getKey(), vPart);
								array.clear();
								break;
							}
						}
						// No branch routes every segment: the first one is walked as before, so a
						// prefix route can still answer.
						if (next == null && !strict) {
							Map.Entry<String, APIRouter> entry = entrySet.iterator().next();
							// This walk consumes segments from the shared list itself rather than
							// from a copy.
							next = getRouter(array, entry.getValue(), req, false);
							selectedRouter = next;
							req.putVar(entry.getKey(), vPart);
						}
					} else {
						Set<Map.Entry<String, APIRouter>> entrySet = selectedRouter.varSegments.entrySet();
						for (Map.Entry<String, APIRouter> entry : entrySet) {
							req.putVar(entry.getKey(), vPart);
							selectedRouter = entry.getValue();
							next = selectedRouter;
							// The first variable branch with handlers takes the last segment.
							if (!next.handlers.isEmpty()) break;
						}
					}
				}
			}
			if (next == null) {
				// A strict branch walk reports failure; the top-level walk settles for the last
				// router that had handlers.
				return strict ? null : lastAvailableRouter;
			}
			if (!selectedRouter.handlers.isEmpty()) {
				lastAvailableRouter = selectedRouter;
			}
		}
		return selectedRouter == null ? lastAvailableRouter : selectedRouter;
	}

	/**
	 * Returns the node for the last segment, so registering the same path twice reaches the same
	 * node. Segments are lower-cased first, which also lower-cases variable names: /Users/{userId}
	 * yields literal child "users" and variable "userid", which handlers must read as
	 * getVar("userid").
	 */
	private APIRouter initRouter(String path, APIRouter rootRouter) {
		String[] parts = path.split("\\/");
		APIRouter selectedRouter = rootRouter;
		for (String part : parts) {
			if (part.isEmpty()) continue;
			part = part.toLowerCase();
			APIRouter newRouter = null;
			if (part.startsWith("{") && part.endsWith("}")) {
				String varName = part.substring(1, part.length()-1);
				newRouter = selectedRouter.varSegments.get(varName);
				if (newRouter == null) {
					newRouter = new APIRouter(varName);
					selectedRouter.varSegments.put(varName, newRouter);
				}
			} else {
				newRouter = selectedRouter.route.get(part);
				if (newRouter == null) {
					newRouter = new APIRouter(part);
					selectedRouter.route.put(part, newRouter);
				}
			}
			selectedRouter = newRouter;
		}
		return selectedRouter;
	}

}
