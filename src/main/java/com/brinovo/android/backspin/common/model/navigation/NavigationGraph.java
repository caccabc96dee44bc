package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.venue.ScopeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation graph of a scope: its regions with their navigation points and barriers.
 */
public class NavigationGraph extends ScopeModel {

    private List<Region> regions = new ArrayList<>();

    public List<Region> getRegions() {
        return regions;
    }

    @Override
    public String toString() {
        return "NavigationGraph{id=" + id + ", regions=" + regions + '}';
    }
}
