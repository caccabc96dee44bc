/*
 * Shows a list dialog of all features reported by Utils.getAllFeatures. The dialog is configured
 * once in the constructor. Each show builds a new adapter, so the list reflects the current state.
 * A refresh button in the top corner dismisses the dialog and shows it again.
 */
package ch.newvoice.mobicall.handler;

import android.app.Activity;

import at.newvoice.mobicall.adapter.FeaturesOverviewAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.util.Utils;

public class FeaturesOverviewHandler {
    private final Activity mActivity;
    private final ADialog mAlertDialog;

    public FeaturesOverviewHandler(Activity activity) {
        mActivity = activity;
        mAlertDialog = new ADialog(activity);
        mAlertDialog.setTitle(getString(R.string.records_menu_features_overview));
        mAlertDialog.setMessage("");
        mAlertDialog.setType(ADialog.Type.list);
        mAlertDialog.setButtonOK();
        mAlertDialog.setIcon(at.newvoice.mobicall.R.drawable.star_n);
        // Refresh works by dismissing and calling showFeatureOverviewDialog() again, which
        // rebuilds the adapter from fresh data.
        mAlertDialog.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, view -> {
            mAlertDialog.dismiss();
            showFeatureOverviewDialog();
        });
    }

    public void showFeatureOverviewDialog() {
        // The feature list is read again on every call rather than cached.
        mAlertDialog.setAdapter(new FeaturesOverviewAdapter(mActivity, Utils.getAllFeatures(mActivity)));
        mAlertDialog.show();
    }

    private String getString(int resId) {
        return mActivity.getString(resId);
    }

    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }
}
