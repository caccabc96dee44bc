/*
 * Shows one button that sets the preset job to the suspended state through
 * CommunicatorService.updateTask and then closes the host activity. setJobId supplies the id,
 * which is read only when the button is tapped. The update result is only logged by the request
 * callbacks.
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

public class SuspendFragment extends Fragment {
    private static final String L_TAG = "SuspendFragment";
    private String mJobID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_suspend, container, false);

        CircularButton suspendButton = (CircularButton) view.findViewById(R.id.suspend_btn);
        suspendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(L_TAG, "Suspend record with id: " + mJobID);
                // When no id was set nothing is sent, but the activity still finishes.
                if (null != mJobID) {
                    CommunicatorService commService = CommunicatorService.getInstance();
                    if(commService != null) {
                        // task state 0: suspended
                        commService.updateTask(mJobID, new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() { }

                            @Override
                            public void onRequestCompleted(int errorcode) {
                                Log.d(L_TAG, "Suspended job");
                            }

                            @Override
                            public void onRequestError(int errorcode, String errormessage) {
                                Log.e(L_TAG, errorcode + " error rejecting job: " + errormessage);
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while trying to suspend job");
                            }
                        }, 0);
                    } else {
                        Log.e(L_TAG, "Could not get the service object when trying to suspend");
                    }
                }

                // Executed right after the request is issued, so the activity closes without
                // waiting for any callback.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Returns this for chaining; the id may be set any time before the tap.
     */
    public SuspendFragment setJobId(String recordId) {
        this.mJobID = recordId;
        return this;
    }
}
