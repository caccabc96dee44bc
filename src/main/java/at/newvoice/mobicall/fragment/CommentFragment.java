/*
 * Shows a single comment button whose tap is forwarded to the host AlarmViewActivity's
 * sendTaskComment. setJobId stores a job id and returns the fragment for chaining.
 */
package at.newvoice.mobicall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.CircularButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.newvoice.mobicall.AlarmViewActivity;
import at.newvoice.mobicall.R;

public class CommentFragment extends Fragment {
    private static final String L_TAG = "CommentFragment";

    private String mJobID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        // Set an onclick listener for the comment button
        CircularButton commentButton = (CircularButton) view.findViewById(R.id.comment_btn);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be an AlarmViewActivity; any other host throws
                // ClassCastException here. getActivity is null once the fragment is detached,
                // hence the check.
                AlarmViewActivity activity = (AlarmViewActivity)getActivity();
                if(activity != null)
                    activity.sendTaskComment();
            }
        });

        return view;
    }

    public CommentFragment setJobId(String jobID) {
        this.mJobID = jobID;
        return this;
    }
}
