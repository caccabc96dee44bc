package com.brinovo.android.backspin.common.model.collection;

import com.brinovo.android.backspin.common.model.navigation.Level;

/**
 * The Level models of a root scope with their modification stamp.
 */
public class Levels extends RootScopeDataCollection<Level> {
}
