/*
 * Callback reporting the outcome of a route request: a found route, or none.
 */
package navigation;

import routing.Route;

public interface NavigationCallback {
    void onRouteFound(Route route);
    void onRouteNotFound();
}
