package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.navigation.NavigationGraph;

/**
 * The NavigationGraph models of a root scope with their modification stamp.
 */
public class NavigationGraphs extends RootScopeDataCollection<NavigationGraph> {
}
