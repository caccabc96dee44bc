/*
 * Lets the user check and edit a subject and message, typed in advance or spoken, and returns them
 * to the calling activity. If a Launch object arrives under LaunchActivity.NV_EXTRA_LAUNCHED_ITEM,
 * its KEY and MESSAGE fill the fields. Otherwise the fields come from the NV_SUBJECT_TEXT and
 * NV_MESSAGE_TEXT string extras. Tapping a field starts speech recognition, and the request code
 * tells onActivityResult which field to replace. Accept returns both texts with RESULT_OK; reject
 * closes without a result.
 */
package at.newvoice.mobicall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import at.newvoice.mobicall.records.MSGLaunchables;

public class LaunchConfirmation extends Activity {

    private static final String L_TAG = "LaunchConfirmation";
    /**
     * These keys are read as input extras and are also written back as result extras.
     */
    public static final String NV_MESSAGE_TEXT = "NV_MESSAGE_TEXT";
    public static final String NV_SUBJECT_TEXT = "NV_SUBJECT_TEXT";

    /**
     * These values are passed straight through as the speech request codes, so each one also says
     * which field the spoken text replaces.
     */
    private static final int SPEECH_REQUEST_SUBJECT  = 0;
    private static final int SPEECH_REQUEST_MESSAGE = 1;

    private TextView mSubjectText;
    private TextView mMessageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_confirmation);
        mSubjectText = ((TextView)findViewById(R.id.subject));
        mMessageText = ((TextView)findViewById(R.id.message));
        MSGLaunchables.Launch launchItem = (MSGLaunchables.Launch) getIntent().getSerializableExtra(LaunchActivity
                    .NV_EXTRA_LAUNCHED_ITEM);
        if (launchItem != null) {
            //From launch list
            String finalMessage = launchItem.MESSAGE;
            // An empty MESSAGE is replaced by a placeholder text. Unless the user speaks a new
            // message, accept then returns that placeholder.
            if (finalMessage.isEmpty()) {
                finalMessage = getString(R.string.no_message);
            }
            mSubjectText.setText(launchItem.KEY);
            mMessageText.setText(finalMessage);
        } else {
            //From task view comment
            String subject = getIntent().getStringExtra(NV_SUBJECT_TEXT);
            String message = getIntent().getStringExtra(NV_MESSAGE_TEXT);
            // A missing extra leaves the field with its layout default.
            if (subject != null) {
                mSubjectText.setText(subject);
            }
            if (message != null) {
                mMessageText.setText(message);
            }
        }
        mSubjectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer(SPEECH_REQUEST_SUBJECT);
            }
        });
        mMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer(SPEECH_REQUEST_MESSAGE);
            }
        });
        ImageButton acceptLaunchButton = (ImageButton) findViewById(R.id.accept_btn);
        acceptLaunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the launching intent, so the result also carries the incoming extras,
                // such as the launch type and item, next to the edited texts.
                Intent newIntent = getIntent();
                newIntent.putExtra(NV_SUBJECT_TEXT, mSubjectText.getText().toString());
                newIntent.putExtra(NV_MESSAGE_TEXT, mMessageText.getText().toString());
                setResult(RESULT_OK, newIntent);
                finish();
            }
        });
        ImageButton cancelLaunchButton = (ImageButton) findViewById(R.id.reject_btn);
        cancelLaunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller gets RESULT_CANCELED and sends nothing.
                finish();
            }
        });
    }

    private void displaySpeechRecognizer(int type) {
        // Launch the activity that will recognize speech
        Log.d(L_TAG, "Get voice input code: " + type);
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(speechIntent, type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_SUBJECT && resultCode == RESULT_OK) {
            // Only the first recognition result is used; the other candidates are ignored.
            String spokenSubject = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS).get(0);
            mSubjectText.setText(spokenSubject);
        } else if (requestCode == SPEECH_REQUEST_MESSAGE && resultCode == RESULT_OK) {
            String spokenMessage = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS).get(0);
            mMessageText.setText(spokenMessage);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
