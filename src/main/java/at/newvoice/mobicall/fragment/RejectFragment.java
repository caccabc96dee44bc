/*
 * Shows one button that asks the shared CommunicatorService to reject the job with the preset id,
 * then closes the host activity. The id is set through setJobId before the tap and read only in
 * the click handler. The reject outcome is only written to the log by the request callbacks.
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

public class RejectFragment extends Fragment {
    private static final String L_TAG = "AcceptFragment";
    private String mJobID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reject, container, false);

        CircularButton rejectButton = (CircularButton) view.findViewById(R.id.reject_btn);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(L_TAG, "Reject record with id: " + mJobID);
                // A missing id skips the request, though the activity is still finished below.
                if (null != mJobID) {
                    CommunicatorService commService = CommunicatorService.getInstance();
                    if(commService != null) {
                        // Uses the dedicated rejectJob call rather than updateTask with a state
                        // number.
                        commService.rejectJob(mJobID, new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() { }

                            @Override
                            public void onRequestCompleted(int errorcode) {
                                Log.d(L_TAG, "Rejected job");
                            }

                            @Override
                            public void onRequestError(int errorcode, String errormessage) {
                                Log.e(L_TAG, errorcode + " error rejecting job: " + errormessage);
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while trying to reject job");
                            }
                        });
                    } else {
                        Log.e(L_TAG, "Could not get the service object when trying to reject");
                    }
                }

                // Runs as soon as the request is handed to the service, so the screen closes
                // before completion, error or timeout is reported.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Returns this so it can be chained; only the click handler reads the stored id.
     */
    public RejectFragment setJobId(String recordId) {
        this.mJobID = recordId;
        return this;
    }
}
