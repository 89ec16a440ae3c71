/*
 * Holds a tree of SimpleRouter nodes built from route patterns and finds the handler for a
 * request's path and method. addRoute splits a pattern on slashes, creating or reusing one node
 * per segment: literal segments go in route, {name} segments in varSegments. It then stores the
 * handler under each listed method at the last node. getHandler splits the request path the same
 * way and walks the tree with getRouter, which binds matched variable segments on the request. The
 * chosen node's handler for the request method is returned, or the root's when no node is found.
 */
package common.simple.router;

import com.google.gson.Gson;

import common.simple.http.HTTPSimpleRequest;
import common.simple.http.HTTPSimpleRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleContainer{
    private final SimpleRouter router;
    public boolean debug;

    public SimpleContainer(){
        this(false);
    }
    public SimpleContainer(boolean debug){
        this.router = new SimpleRouter("");
        this.debug = debug;
    }

    public SimpleContainer addRoute(String method, String path, HTTPSimpleRequestHandler handler){
        SimpleRouter endRouter = initRouter(path, router);
        // Methods come as a comma list such as GET,POST, and each name becomes a key of its own. A
        // later route for the same path and method replaces the earlier handler.
        String[] methods = method.split(",");
        for (String mtd : methods){
            endRouter.handlers.put(mtd, handler);
        }
        if (debug)
            System.out.println("SETUP ROUTE METHOD=" + method + " PATH=" + path);
        return this;
    }

    public SimpleContainer addRoute(String path, HTTPSimpleRequestHandler handler){
        return addRoute("GET,POST", path, handler);
    }

    public SimpleContainer addRoute(HTTPSimpleRequestHandler handler){
        // The lowercased simple class name becomes the path, so a class LoginHandler maps to
        // /loginhandler.
        String path = handler.getClass().getSimpleName().toLowerCase();
        return addRoute("GET,POST", "/" + path, handler);
    }
    public HTTPSimpleRequestHandler getHandler(HTTPSimpleRequest req){
        String resource = req.getResource();
        if (debug)
            System.out.println("CHECK RESOURCE " + resource);
        // A leading slash yields an empty first part, which getRouter drops.
        String[] parts = resource.split("\\/");
        List<String> array = new ArrayList<>();
        array.addAll(Arrays.asList(parts));
        SimpleRouter target = getRouter( array, router, req, false );
        if (debug)
            System.out.println("TARGET " + target + " " + target.handlers);
        if ( target == null ){
            return router.getHandler(req.getMethod());
        }
        HTTPSimpleRequestHandler simpleHandler = target.getHandler( req.getMethod() );
        if (debug)
            System.out.println( "ACTION " + simpleHandler + " METHOD=" + req.getMethod() );
        return simpleHandler;
    }

    /**
     * Consumes array from the front as it walks so a nested call sees only the parts left. Literal
     * segments win over variables. When a path does not match, the deepest router with handlers
     * that was passed is returned, or null from a strict walk.
     */
    private SimpleRouter getRouter(List<String> array, SimpleRouter rootRouter, HTTPSimpleRequest req, boolean strict){
        SimpleRouter lastAvailableRouter = rootRouter;
        SimpleRouter selectedRouter = rootRouter;
        List<String> parts = new ArrayList<>();
        parts.addAll(array);
        if (debug)
            System.out.println("PARTS " + new Gson().toJson(array));
        // Example with route /user/{id}/profile and path /user/42/profile: the empty part is
        // dropped and user matches a literal. 42 has no literal, so the id branch is tried on the
        // rest, and profile matches there. id is then bound to 42 and the parts cleared, so the
        // next pass stops on the empty list.
        for (String part : parts){
            if (debug)
                System.out.println("----------\nPART = " + part);
            // Empty parts come from leading or doubled slashes and are skipped.
            if (part.isEmpty()) {
                array.remove(0);
                continue;
            }
            SimpleRouter next = null;
            // The loop runs over a copy, while array can be emptied by a matched variable branch;
            // an empty array ends the walk.
            if (array.isEmpty())
                break;
            array.remove(0);
            next = selectedRouter.route.get(part);
            if (debug)
                System.out.println("NEXT GET ROUTE " + next);
            if ( next != null ) {
                selectedRouter = next;
            } else {
                if (debug)
                    System.out.println("VARS => " + new Gson().toJson(selectedRouter.varSegments.keySet()));
                if (selectedRouter.varSegments.size() > 0) {
                    // With more parts left, each variable branch is tried in turn, and the first
                    // one to route all of them binds this part.
                    if (!array.isEmpty()) {
                        Set<Map.Entry<String, SimpleRouter>> entrySet = selectedRouter.varSegments.entrySet();
                        for (Map.Entry<String, SimpleRouter> entry : entrySet){
                            if (debug)
                                System.out.println("STEP IN");
                            // Each try walks its own copy of the parts, so a failed one leaves them
                            // whole for the next branch.
                            List<String> rest = new ArrayList<>(array);
                            next = getRouter( rest, entry.getValue(), req, true );
                            if (debug)
                                System.out.println("STEP OUT");
                            if (next != null){
                                if (debug)
                                    System.out.println("PUT VAR " + entry.getKey() + " => " + part);
                                selectedRouter = next;
                                req.putVar(entry.getKey(), part);
                                array.clear();
                                break;
                            }
                        }
                        // No branch routes every part: the first one is walked as before, so a
                        // prefix route can still answer.
                        if (next == null && !strict) {
                            Map.Entry<String, SimpleRouter> entry = entrySet.iterator().next();
                            next = getRouter( array, entry.getValue(), req, false );
                            selectedRouter = next;
                            req.putVar(entry.getKey(), part);
                        }
                    } else {
                        // On the last part every variable branch binds the same value; the first one
                        // with handlers wins, else the last one iterated.
                        Set<Map.Entry<String, SimpleRouter>> entrySet = selectedRouter.varSegments.entrySet();
                        for (Map.Entry<String, SimpleRouter> entry : entrySet){
                            req.putVar(entry.getKey(), part);
                            next = entry.getValue();
                            selectedRouter = next;
                            if (!next.handlers.isEmpty())
                                break;
                        }
                    }
                }
            }
            // With a route at /api and path /api/x, x matches nothing, so the /api node comes back
            // and its handler answers. The null from a strict walk makes the caller try its next
            // variable branch.
            if (next == null)
                return strict ? null : lastAvailableRouter;
            else if ( ! selectedRouter.handlers.isEmpty() )
                lastAvailableRouter = selectedRouter;
        }
        return selectedRouter == null ? lastAvailableRouter : selectedRouter;
    }

    private SimpleRouter initRouter(String path, SimpleRouter rootRouter){
        String[] parts = path.split("\\/");
        SimpleRouter selectedRouter = rootRouter;
        for (String part: parts){
            // Leading or doubled slashes add no levels, so /a//b and a/b build the same path.
            if ( part.isEmpty() ){
                continue;
            }
            SimpleRouter newRouter = null;
            // Only a segment wrapped in braces is a variable; the braces are stripped for the
            // name, so {id} is stored as id.
            if (part.startsWith("{") && part.endsWith("}")){
                String varName = part.substring(1, part.length() - 1);
                // Existing nodes are reused, so routes with a shared prefix share nodes, and
                // different variable names at one level become separate branches.
                newRouter = selectedRouter.varSegments.get(varName);
                if (newRouter == null){
                    newRouter = new SimpleRouter(varName);
                    selectedRouter.varSegments.put(varName, newRouter);
                }
            } else {
                newRouter = selectedRouter.route.get(part);
                if (newRouter == null){
                    newRouter = new SimpleRouter(part);
                    selectedRouter.route.put(part, newRouter);
                }
            }
            selectedRouter = newRouter;
        }
        return selectedRouter;
    }
}
