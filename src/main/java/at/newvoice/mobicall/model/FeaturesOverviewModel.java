/*
 * Holds one feature's display title, its enabled state, and the permissions that feature needs.
 * Entries are appended in order through addPermissionNeeded and read back by index, which never
 * returns null.
 */
package at.newvoice.mobicall.model;

import java.util.ArrayList;

public class FeaturesOverviewModel {

    private String mFeatureTitle = "";
    private boolean mFeatureEnabled;
    private ArrayList<PermissionsNeededModel> mPermissionList = new ArrayList<>();

    public FeaturesOverviewModel(String featureTitle, boolean featureEnabled) {
        mFeatureTitle = featureTitle;
        mFeatureEnabled = featureEnabled;
    }

    public String getFeatureTitle() {
        return mFeatureTitle;
    }
    public boolean isFeatureEnabled() { return mFeatureEnabled; }

    public void addPermissionNeeded(String permission, String permissionTitle, boolean isPermissionGranted) {
        mPermissionList.add(new PermissionsNeededModel(permission, permissionTitle, isPermissionGranted));
    }

    public int getPermissionsCount() {
        return mPermissionList.size();
    }

    /**
     * A position at or past the end returns a new placeholder each call, marked "no_permission",
     * untitled and not granted. A negative position still reaches ArrayList.get, which throws.
     */
    public PermissionsNeededModel getPermissionNeeded(int position) {
        if (mPermissionList.size() > position) {
            return mPermissionList.get(position);
        } else {
            return new PermissionsNeededModel("no_permission", "", false);
        }
    }
}
