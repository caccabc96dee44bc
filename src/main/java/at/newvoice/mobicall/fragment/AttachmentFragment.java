/*
 * Displays one image attachment as the background of a box-inset layout, with a progress bar
 * visible until the image is ready. setAttachmentParams records the position and file id.
 * attachmentLoaded then resolves the file through CommunicatorService: it uses a local copy if one
 * exists, or else asks the service to send it. In both cases the path goes to a background task
 * that decodes the image and swaps the progress bar for it. onCreateView must have run before a
 * decode finishes, because the task writes into the views captured there.
 */
package at.newvoice.mobicall.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.mobiwear.messageapi.AttachmentListener;
import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;

import java.io.File;

public class AttachmentFragment extends Fragment {
    private static final String L_TAG = "AttachmentFragment";

    private int mPosition;
    private String mAttachmentFileId;
    /**
     * Absolute path of the image being shown; null until a load starts, and once set it stops
     * later calls to attachmentLoaded from loading again.
     */
    private String mAttachmentFileName;
    private ProgressBar mProgressBar;
    private BoxInsetLayout mAttachmentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.attachment_progressbar);
        mAttachmentLayout = (BoxInsetLayout) view.findViewById(R.id.attachment_layout);

        Log.d(L_TAG, this + " On create attachment view " + mAttachmentFileId + " pos: " + mPosition);

        return view;
    }

    public AttachmentFragment setAttachmentParams(int position, String attachmentFile) {
        this.mPosition = position;
        this.mAttachmentFileId = attachmentFile;

        Log.d(L_TAG, "Created attachment fragment for " + mAttachmentFileId + " at position " + mPosition);

        return this;
    }

    public void attachmentLoaded() {
        if(mAttachmentFileName == null) {
            Log.d(L_TAG, this + " Requested attachment " + mAttachmentFileId + " but is not loaded");

            CommunicatorService commService = CommunicatorService.getInstance();
            if(commService != null) {

                // The service maps the file id to a local path; whether that file exists on disk
                // decides between decoding now and requesting a transfer.
                File attachmentFile = new File(commService.getAttachmentPath(mAttachmentFileId));
                Log.d(L_TAG, "Attachment file " + attachmentFile.getAbsolutePath() + " exists " + attachmentFile.exists());
                if(attachmentFile.exists()) {
                    mAttachmentFileName = attachmentFile.getAbsolutePath();
                    new LoadAttachment().execute(mAttachmentFileName);
                    Log.d(L_TAG, "Load attachment direct " + mAttachmentFileName);
                } else {

                    // The path is recorded only when onIncomingAttachment fires, so until a file
                    // arrives each call to attachmentLoaded sends another request.
                    commService.requestAttachment(mAttachmentFileId, new AttachmentListener() {
                        @Override
                        public void onRequestSuccess() {
                            Log.d(L_TAG, "Attachment requested " + mAttachmentFileId);
                        }

                        @Override
                        public void onRequestError(int errorCode, String errorMessage) {
                            Log.e(L_TAG, "Could not request attachment " + mAttachmentFileId + " error: (" + errorCode + ") message: " + errorMessage);
                        }

                        @Override
                        public void onIncomingAttachment(int position, String attachmentFile) {
                            Log.d(L_TAG, mAttachmentFileId + " attachment received: " + attachmentFile );
                            // The file passed in by the callback is decoded as given; its position
                            // argument is only received, not compared with mPosition.
                            new LoadAttachment().execute(attachmentFile);
                            mAttachmentFileName = attachmentFile;
                        }
                    });
                }
            } else {
                Log.e(L_TAG, "Could not obtain reference to service object");
            }
        }

    }

    private class LoadAttachment extends AsyncTask<String, Void, BitmapDrawable> {

        @Override
        protected BitmapDrawable doInBackground(String... filename) {
            String file = filename[0];

            final BitmapFactory.Options options = new BitmapFactory.Options();

            // ARGB_8888 keeps 4 bytes per pixel, so a 320 by 320 image takes 409,600 bytes in
            // memory.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap =BitmapFactory.decodeFile(file, options);

            // Runs off the UI thread; the drawable wraps whatever decodeFile returned.
            return new BitmapDrawable(bitmap);
        }

        @Override
        protected void onPostExecute(BitmapDrawable bd) {
            // onPostExecute runs on the UI thread, which is why the view changes happen here and
            // not in doInBackground.
            mProgressBar.setVisibility(View.GONE);
            mAttachmentLayout.setBackground(bd);
        }
    }
}
