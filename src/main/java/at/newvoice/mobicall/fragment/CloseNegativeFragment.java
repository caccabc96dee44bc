/*
 * Shows one button that reports the preset job as closed negative through
 * CommunicatorService.updateTask and then closes the host activity. The id comes from setJobId and
 * is read only when the button is tapped. The outcome of the update is only logged by the request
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

public class CloseNegativeFragment extends Fragment {
    private static final String L_TAG = "CloseNegativeFragment";
    private String mJobID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_closeneg, container, false);

        CircularButton closeNegButton = (CircularButton) view.findViewById(R.id.closeneg_btn);
        closeNegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(L_TAG, "Closing negative record with id: " + mJobID);
                // Without an id no update is sent, yet the activity still finishes.
                if (null != mJobID) {
                    CommunicatorService commService = CommunicatorService.getInstance();
                    if(commService != null) {
                        // task state 2: closed negative
                        commService.updateTask(mJobID, new CommunicatorRequest() {
                            @Override
                            public void onRequestSuccess() { }

                            @Override
                            public void onRequestCompleted(int errorcode) {
                                Log.d(L_TAG, "Closed negative job");
                            }

                            @Override
                            public void onRequestError(int errorcode, String errormessage) {
                                Log.e(L_TAG, errorcode + " error closing negative job: " + errormessage);
                            }

                            @Override
                            public void onRequestTimeout() {
                                Log.d(L_TAG, "Timeout while trying to close negative job");
                            }
                        }, 2);
                    } else {
                        Log.e(L_TAG, "Could not get the service object when trying to close negative");
                    }
                }

                // Called straight after the request is queued rather than from a callback, so the
                // screen closes before the outcome is known.
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Returns this for chaining; it can be called any time before the tap because onClick reads
     * the field.
     */
    public CloseNegativeFragment setJobId(String recordId) {
        this.mJobID = recordId;
        return this;
    }
}
