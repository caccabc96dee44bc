/*
 * Receives either the calculated route or notice that none exists.
 */
package com.brinovo.android.backspin.api.navigation;

public interface RouteCalculationListener {
    void onRouteCalculated(NavigationRoute route);

    void onRouteNotFound();
}
