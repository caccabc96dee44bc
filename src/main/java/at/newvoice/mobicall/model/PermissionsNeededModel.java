/*
 * An immutable record of one permission: its identifier, display title and granted state.
 */
package at.newvoice.mobicall.model;

public class PermissionsNeededModel {
    private final String mPermission;
    private final String mPermissionTitle;
    private final boolean mIsGranted;

    /**
     * FeaturesOverviewModel creates these in addPermissionNeeded and as its out-of-range
     * placeholder.
     */
    public PermissionsNeededModel(String permission, String permissionTitle, boolean isGranted) {
        mPermission = permission;
        mPermissionTitle = permissionTitle;
        mIsGranted = isGranted;
    }

    public String getPermission() {
        return mPermission;
    }

    public String getPermissionTitle() {
        return mPermissionTitle;
    }

    public boolean isPermissionGranted() {
        return mIsGranted;
    }
}
