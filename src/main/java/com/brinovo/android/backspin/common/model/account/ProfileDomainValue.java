/*
 * Model for one labelled value of a profile domain, carrying a label, its configuration id and an
 * assignment id. It also holds transient links back to its owning domain and field input, which
 * Gson leaves out.
 */
package com.brinovo.android.backspin.common.model.account;

import com.brinovo.android.backspin.common.model.BaseModel;

public class ProfileDomainValue extends BaseModel {

    private int domainValueAssignmentId;
    private int domainValueConfigId;
    private String label;

    private transient ProfileDomain parentDomain;
    private transient ProfileFieldInput parentFieldInput;

    public ProfileDomainValue() {
        // do nothing
    }

    public ProfileDomainValue(String label, int domainValueConfigId) {
        // Chains to the no-argument constructor; id and domainValueAssignmentId stay 0 unless set
        // later.
        this();
        this.label = label;
        this.domainValueConfigId = domainValueConfigId;
    }

    @Override
    public boolean equals(Object obj) {
        // Replaces BaseModel's exact-class check: any ProfileDomainValue with the same id,
        // subclasses included, is equal, and the label and config id are ignored.
        return obj instanceof ProfileDomainValue
                && ((ProfileDomainValue)obj).getId() == this.getId();
    }

    public int getDomainValueAssignmentId() {
        return domainValueAssignmentId;
    }

    public int getDomainValueConfigId() {
        return domainValueConfigId;
    }

    public String getLabel() {
        return label;
    }

    public ProfileDomain getParentDomain() {
        return parentDomain;
    }

    public ProfileFieldInput getParentFieldInput() {
        return parentFieldInput;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setParentDomain(ProfileDomain parentDomain) {
        this.parentDomain = parentDomain;
    }

    public void setParentFieldInput(ProfileFieldInput parentFieldInput) {
        this.parentFieldInput = parentFieldInput;
    }

}
