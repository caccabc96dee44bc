/*
 * Shows one button that marks the preset job as closed positive through
 * CommunicatorService.updateTask and then closes the host activity. The job id is supplied by
 * setJobId and only read when the button is tapped. The callbacks just log success, error or
 * timeout and change nothing on screen.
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

public class ClosePositiveFragment extends Fragment {
    private static final String L_TAG = "ClosePositiveFragment";
    private String mJobID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_closepos, container, false);

        CircularButton closePosButton = (CircularButton) view.findViewById(R.id.closepos_btn);
        closePosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(L_TAG, "Close positive record with id: " + mJobID);
                // With no id set the update is skipped, but the activity below still finishes.
                if (null != mJobID) {
                    CommunicatorService commService = CommunicatorService.getInstance();
                    if(commService != null) {
                        // task state 1: closed positive
                        commService.updateTask(mJobID, new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() { }

                            @Override
                            public void onRequestCompleted(int errorcode) {
                                Log.d(L_TAG, "Closed positive job");
                            }

                            @Override
                            public void onRequestError(int errorcode, String errormessage) {
                                Log.e(L_TAG, errorcode + " error closing positive job: " + errormessage);
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while trying to close positive job");
                            }
                        }, 1);
                    } else {
                        Log.e(L_TAG, "Could not get the service object when trying to suspend");
                    }
                }

                // Not tied to any callback, so the activity closes immediately whatever the
                // request's result.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Returns this so it chains after construction; the id is read only at tap time.
     */
    public ClosePositiveFragment setJobId(String recordId) {
        this.mJobID = recordId;
        return this;
    }
}
