/*
 * Shows one circular button that asks the shared CommunicatorService to accept the job whose id
 * was set beforehand, then closes the host activity. The job id and an optional button image come
 * from chainable setters called before the fragment is shown. The accept result is only logged by
 * the CommunicatorRequest callbacks.
 */
package at.newvoice.mobicall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorRequest;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;

public class AcceptFragment extends Fragment {
    private static final String L_TAG = "AcceptFragment";
    private String mJobID;
    /**
     * A negative value means no override, so the layout's own image stays; any id of zero or more
     * replaces it.
     */
    private int mButtonDrawableResource = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accept, container, false);

        CircularButton acceptButton = (CircularButton) view.findViewById(R.id.accept_btn);
        // Read only here while the view is built, so setButtonDrawable has no visible effect once
        // the view exists.
        if(mButtonDrawableResource >= 0)
            acceptButton.setImageResource(mButtonDrawableResource);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(L_TAG, "Accept record with id: " + mJobID);
                // With no job id nothing is sent, but the activity still finishes below.
                if (null != mJobID) {
                    CommunicatorService commService = CommunicatorService.getInstance();
                    if(commService != null) {
                        commService.acceptJob(mJobID, new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() { }

                            @Override
                            public void onRequestCompleted(int errorcode) {
                                Log.d(L_TAG, "Accepted job");
                            }

                            @Override
                            public void onRequestError(int errorcode, String errormessage) {
                                Log.e(L_TAG, errorcode + " error accepting job: " + errormessage);
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while trying to accept job");
                            }
                        });
                    } else {
                        Log.e(L_TAG, "Could not get the service object when trying to confirm");
                    }
                }

                // Runs right after the request is handed off, not from a callback, so the screen
                // closes whether the accept later succeeds, fails or times out.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Returns this so calls chain, e.g. new AcceptFragment().setJobId(id).setButtonDrawable(res);
     * the id is read only at tap time.
     */
    public AcceptFragment setJobId(String recordId) {
        this.mJobID = recordId;
        return this;
    }

    public AcceptFragment setButtonDrawable(int drawableID) {
        this.mButtonDrawableResource = drawableID;
        return this;
    }
}
