/*
 * Lists features with their enabled state and, beneath each feature, the permissions it needs,
 * each with a switch. A granted permission shows a checked switch that cannot be clicked. For a
 * missing permission, the adapter itself is the switch listener, and the switch carries the
 * permission string as its tag. Toggling such a switch makes onCheckedChanged broadcast a
 * permission-request action naming that permission. The feature list is held by reference and read
 * on every getView.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.model.FeaturesOverviewModel;
import at.newvoice.mobicall.model.PermissionsNeededModel;

import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;

public class FeaturesOverviewAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    private final ArrayList<FeaturesOverviewModel> mAllFeatures;
    private final Context mContext;

    public FeaturesOverviewAdapter(Context context, ArrayList<FeaturesOverviewModel> features) {
        mContext = context;
        this.mAllFeatures = features;
    }

    @Override
    public int getCount() {
        // A null feature list counts as empty.
        return (mAllFeatures != null ? mAllFeatures.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position returns null instead of throwing.
        return (mAllFeatures != null && mAllFeatures.size() > position ? mAllFeatures.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FeaturesViewHolder holder;
        FeaturesOverviewModel singleFeature = mAllFeatures.get(position);
        if(view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.features_overview_popup, parent, false);
            holder = new FeaturesViewHolder();
            holder.mFeatureTitleTv = view.findViewById(R.id.tvFeatureTitle);
            holder.mFeatureStatusTv = view.findViewById(R.id.tvFeatureStatus);
            holder.mPermissionHeaderTv = view.findViewById(R.id.tvPermissionHeader);
            holder.mPermissionNeededLv = view.findViewById(R.id.lvPermissions);
            view.setTag(holder);
        } else {
            holder = (FeaturesViewHolder)view.getTag();
        }

        holder.mFeatureTitleTv.setText(singleFeature.getFeatureTitle());

        if(singleFeature.isFeatureEnabled()) {
            holder.mFeatureStatusTv.setText(R.string.enabled);
            holder.mFeatureStatusTv.setTextColor(Color.parseColor("#43AF47"));
        } else {
            holder.mFeatureStatusTv.setText(R.string.disabled);
            holder.mFeatureStatusTv.setTextColor(Color.RED);
        }

        LinearLayout permissionsNeededLly = holder.mPermissionNeededLv;
        if(singleFeature.getPermissionsCount() > 0) {
            holder.mPermissionHeaderTv.setVisibility(View.VISIBLE);
            permissionsNeededLly.setVisibility(View.VISIBLE);
            // A recycled row still holds the permission rows of its previous feature, so they are
            // cleared before the new ones are added.
            permissionsNeededLly.removeAllViews();
            for(int i = 0; i < singleFeature.getPermissionsCount(); i++) {
                PermissionsNeededModel singlePermission = singleFeature.getPermissionNeeded(i);
                // Each permission row is inflated fresh and only attached by the addView at the
                // end of the loop.
                View permissionNeededItem = LayoutInflater.from(mContext).inflate(R.layout.features_overview_permission_item, permissionsNeededLly, false);
                TextView mPermissionTitleTv = permissionNeededItem.findViewById(R.id.tvPermissionTitle);
                Switch mGrantPermissionSwitch = permissionNeededItem.findViewById(R.id.switchGrantPermission);
                mPermissionTitleTv.setText(singlePermission.getPermissionTitle());
                if(singlePermission.isPermissionGranted()) {
                    mGrantPermissionSwitch.setChecked(true);
                    // Already granted: the switch is shown on and made unclickable, and it gets no
                    // listener or tag.
                    mGrantPermissionSwitch.setClickable(false);
                } else {
                    mGrantPermissionSwitch.setOnCheckedChangeListener(this);
                    // onCheckedChanged reads this tag back to name the permission to request.
                    mGrantPermissionSwitch.setTag(singlePermission.getPermission());
                    mGrantPermissionSwitch.setChecked(false);
                    mGrantPermissionSwitch.setClickable(true);
                }
                permissionsNeededLly.addView(permissionNeededItem);
            }
        } else {
            // With no permissions needed, the header and container are hidden and emptied, so a
            // recycled row shows none of its old entries.
            holder.mPermissionHeaderTv.setVisibility(View.GONE);
            permissionsNeededLly.setVisibility(View.GONE);
            permissionsNeededLly.removeAllViews();
        }


        return view;
    }

    static class FeaturesViewHolder {
        TextView mFeatureTitleTv;
        TextView mFeatureStatusTv;

        TextView mPermissionHeaderTv;
        LinearLayout mPermissionNeededLv;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only switches with the grant-permission ID react. The broadcast fires whatever isChecked
        // is, passing a two-element string array: the extra name followed by the switch's
        // permission tag.
        if(buttonView.getId() == R.id.switchGrantPermission) {
            Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_REQUEST_PERMISSION", new String[]{"at.newvoice.mobicall.INTENT_ACTION_PERMISSION_EXTRA", buttonView.getTag().toString()});

        }
    }
}
