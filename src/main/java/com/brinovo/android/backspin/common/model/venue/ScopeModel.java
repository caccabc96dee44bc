package com.brinovo.android.backspin.common.model.venue;

import com.brinovo.android.backspin.common.model.BaseModel;
import com.brinovo.android.backspin.common.model.Scoped;

/**
 * A model that belongs to one scope; its server id is its id.
 */
public abstract class ScopeModel extends BaseModel implements Scoped {

    protected int scopeId;

    @Override
    public int getScopeId() {
        return scopeId;
    }

    @Override
    public void setScopeId(int scopeId) {
        this.scopeId = scopeId;
    }

    @Override
    public String getServerId() {
        return String.valueOf(id);
    }
}
