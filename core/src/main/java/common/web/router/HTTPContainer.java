/*
 * Builds and searches a tree of HTTPRouter nodes keyed by lowercased path segments. addRoute walks
 * or creates nodes through initRouter, treats {name} segments as variable children, and registers
 * a handler per HTTP method at the end node. getHandler splits the request resource on '/' and
 * walks the tree with getRouter, which binds variable values onto the request. It returns the
 * handler for the request method at the node reached, or asks the root when no node is reached.
 * The debug flag only adds console tracing.
 */
package common.web.router;

import com.google.gson.Gson;

import common.web.http.HTTPRequest;
import common.web.http.HTTPRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPContainer {

  /**
   * The root node has an empty segment; "/" splits into no parts, so handlers added for "/" land
   * here.
   */
  private final HTTPRouter router = new HTTPRouter("");
  public boolean debug;

  public HTTPContainer() {
    this(false);
  }

  public HTTPContainer(boolean debug) {
    this.debug = debug;
  }

  public HTTPContainer addRoute(String method, String path, HTTPRequestHandler handler) {
    HTTPRouter endRouter = initRouter(path, router);
    // Registering the same method and path again replaces the earlier handler.
    endRouter.handlers.put(method, handler);
    if (debug) {
      System.out.println("SETUP ROUTE METHOD=" + method + " PATH=" + path);
    }
    return this;
  }

  public HTTPContainer addRoute(String[] methods, String path, HTTPRequestHandler handler) {
    HTTPRouter endRouter = initRouter(path, router);
    for (String method : methods) {
      endRouter.handlers.put(method, handler);
      if (debug) {
        System.out.println("SETUP ROUTE METHOD=" + method + " PATH=" + path);
      }
    }
    return this;
  }

  public HTTPContainer addRoute(String path, HTTPRequestHandler handler) {
    return addRoute(new String[]{"GET", "POST"}, path, handler);
  }

  public HTTPContainer addRoute(HTTPRequestHandler handler) {
    // The path comes from the lowercased class name, so a class UserList is served at /userlist;
    // an anonymous class has an empty simple name and lands on the root.
    String path = handler.getClass().getSimpleName().toLowerCase();
    return addRoute(new String[]{"GET", "POST"}, "/" + path, handler);
  }

  public HTTPRequestHandler getHandler(HTTPRequest req) {
    String resource = req.getResource();
    if (debug) {
      System.out.println("CHECK RESOURCE " + resource);
    }
    // "/users/42" splits into "", "users" and "42". The leading empty part is skipped by
    // getRouter, and split drops trailing empty parts.
    String[] parts = resource.split("\\/");

    List<String> array = new ArrayList<>();
    // A mutable copy is needed because getRouter removes parts from the front as it consumes them.
    array.addAll(Arrays.asList(parts));

    HTTPRouter target = getRouter(array, router, req, false);
    if (debug) {
      System.out.println("TARGET " + target + " " + target.handlers);
    }
    if (target == null) {
      return router.getHandler(req.getMethod());
    }
    HTTPRequestHandler simpleHandler = target.getHandler(req.getMethod());
    if (debug) {
      System.out.println("ACTION " + simpleHandler + " METHOD=" + req.getMethod());
    }
    return simpleHandler;
  }

  // A strict walk gives null when it cannot route every part.
  private HTTPRouter getRouter(List<String> array, HTTPRouter rootRouter, HTTPRequest req, boolean strict) {
    // lastAvailableRouter is the deepest node passed that has any handler; a non-strict walk falls
    // back to it at a dead end.
    HTTPRouter lastAvailableRouter = rootRouter;
    HTTPRouter selectedRouter = rootRouter;
    // The loop runs over a copy while array shrinks from the front. When a recursive match clears
    // array, the next pass stops at the isEmpty check.
    List<String> parts = new ArrayList<>();
    parts.addAll(array);
    if (debug) {
      System.out.println("PARTS " + new Gson().toJson(array));
    }
    for (String part : parts) {
      if (debug) {
        System.out.println("----------\nPART = " + part);
      }

      if (part.isEmpty()) {
        array.remove(0);
        continue;
      }
      // variable values keep their case
      String vPart = part;
      // Registered paths are lowercased, so literal lookups use the lowercased part.
      part = part.toLowerCase();

      HTTPRouter next = null;
      if (array.isEmpty()) {
        break;
      }
      array.remove(0);
      // The literal child is tried before any variable child, so a fixed segment wins over {var}
      // at the same level.
      next = selectedRouter.route.get(part);
      if (debug) {
        System.out.println("NEXT GET ROUTE " + next);
      }
      if (next != null) {
        selectedRouter = next;
      } else {
        if (debug) {
          System.out.println("VARS => " + new Gson().toJson(selectedRouter.varSegments.keySet()));
        }
        if (selectedRouter.varSegments.size() > 0) {

          // For the last part, variable children are tried in the map's iteration order. Each
          // tried name is bound to the value until one with handlers is found; if none has
          // handlers, the last one tried stays selected.
          if (array.isEmpty()) {
            Set<Map.Entry<String, HTTPRouter>> entrySet = selectedRouter.varSegments.entrySet();
            for (Map.Entry<String, HTTPRouter> entry : entrySet) {
              req.putVar(entry.getKey(), vPart);
              selectedRouter = entry.getValue();
              next = selectedRouter;
              // the first variable segment with handlers takes the last part
              if (!next.handlers.isEmpty()) {
                break;
              }
            }
          } else {

            // try each variable segment, on its own copy of the parts, until one can route all
            // the remaining parts
            Set<Map.Entry<String, HTTPRouter>> entrySet = selectedRouter.varSegments.entrySet();
            Iterator<Map.Entry<String, HTTPRouter>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
              Map.Entry<String, HTTPRouter> entry = iterator.next();
              if (debug) {
                System.out.println("STEP IN");
              }
              // Each try works on its own copy, so a failed try does not consume this call's
              // parts. The strict walk makes a partial match count as a failure.
              List<String> rest = new ArrayList<>(array);
              next = getRouter(rest, entry.getValue(), req, true);
              if (debug) {
                System.out.println("STEP OUT");
              }
              if (next != null) {
                if (debug) {
                  System.out.println("PUT VAR " + entry.getKey() + " => " + part);
                }
                selectedRouter = next;
                // The value keeps its original case, so /users/AbC binds "AbC".
                req.putVar(entry.getKey(), vPart);
                array.clear();
                break;
              }

            }
            // no segment routes all of them: the first one is walked as before, so a prefix route
            // can still answer
            if (next == null && !strict) {
              // This walk shares array, so it consumes the remaining parts; in non-strict mode it
              // returns a node rather than null.
              Map.Entry<String, HTTPRouter> entry = entrySet.iterator().next();
              next = getRouter(array, entry.getValue(), req, false);
              selectedRouter = next;
              req.putVar(entry.getKey(), vPart);
            }

          }
        }
      }

      if (next == null) {
        // With only /api registered, /api/unknown hits a dead end at "unknown" and returns the
        // /api node; a strict walk returns null instead.
        return strict ? null : lastAvailableRouter;
      } else {
        if (!selectedRouter.handlers.isEmpty()) {
          lastAvailableRouter = selectedRouter;
        }
      }
    }

    return (selectedRouter == null) ? lastAvailableRouter : selectedRouter;
  }

  /**
   * Variable names are lowercased too, so {userId} binds under "userid". Routes that share a
   * prefix reuse the same nodes.
   */
  private HTTPRouter initRouter(String path, HTTPRouter rootRouter) {
    String[] parts = path.split("\\/");

    HTTPRouter selectedRouter = rootRouter;

    for (String part : parts) {

      if (part.isEmpty()) {
        continue;
      }
      part = part.toLowerCase();

      HTTPRouter newRouter = null;

      if (part.startsWith("{") && part.endsWith("}")) {
        String varName = part.substring(1, part.length() - 1);
        newRouter = selectedRouter.varSegments.get(varName);
        if (newRouter == null) {
          newRouter = new HTTPRouter(varName);
          selectedRouter.varSegments.put(varName, newRouter);
        }
      } else {

        newRouter = selectedRouter.route.get(part);

        if (newRouter == null) {
          newRouter = new HTTPRouter(part);
          selectedRouter.route.put(part, newRouter);
        }
      }

      selectedRouter = newRouter;

    }

    return selectedRouter;
  }

}
