/*
 * Shows one MSGRecord in detail: its title, its message or property list, its status icon, its
 * response history and its attachments (images, picture sequences, video streams, PDF and audio),
 * plus action buttons that write responses back. setRecord or updateDetail stores the record. Once
 * the view exists, updateDetail fills the header and then runs loadResponses, parseRecordStatus,
 * prepareButtons and prepareAttachments in that order. Listeners added in onStart and a broadcast
 * receiver registered in onResume deliver later changes, which refresh only the affected part.
 * Background threads decode images, fetch frames and send comments, and they hand their results
 * back to the UI thread. Flags such as m_displayedAttachmentIndex, m_bUseCache,
 * attachmentViewHasAttachmentFile and m_bFullScreen carry state between these paths.
 */
package at.newvoice.mobicall.ui.details;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.OpenTaskPropertiesAdapter;
import at.newvoice.mobicall.data.AttachmentsOwner;
import at.newvoice.mobicall.data.records.IRecordsListener;
import at.newvoice.mobicall.data.records.RecordsOwner;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.LaunchDialog;
import at.newvoice.mobicall.dialogs.RemarkAlertDialog;
import at.newvoice.mobicall.net.HttpCalls;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGRecordInterface;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.records.MSGSendTask;
import at.newvoice.mobicall.records.OpenTaskHistoryModel;
import at.newvoice.mobicall.ui.base.OrientedActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;
import at.newvoice.mobicall.ui.web.WebViewActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.ViewUtils;
import ch.newvoice.mobicall.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Receives the overridden record, attachment and records-list callbacks. It can run inside
 * DetailActivity, where actions finish the activity and video can go fullscreen, or inside another
 * activity, where those steps are skipped because m_DetailActivity stays null.
 */
public class DetailFragment extends Fragment implements MSGRecordInterface, AttachmentsOwner.IAttachmentListener, IRecordsListener {


    private View m_mainView = null;
    private NApplication m_application;

    /**
     * Set only when the hosting context casts to DetailActivity in onAttach. Every finish() and
     * goFullScreen call checks it first, so the same code also works when embedded elsewhere.
     */
    private DetailActivity m_DetailActivity = null;
    /**
     * Injected through setMobiService. The remark button null-checks it, but sendMessage and
     * sendTaskComment call it directly, so it must be set before any suspend, close or comment
     * action runs.
     */
    private MobiService m_mobiService = null;
    /**
     * Registered in onResume and unregistered in onPause. requestAttachment hands it this fragment
     * so the download broadcasts can reach the fragment.
     */
    private final NReceiver m_broadcastReceiver = new NReceiver();

    private TextView mEscalationTV;
    private LinearLayout mEscalationLN;
    private TextView m_lastStatusText;
    private TextView m_msg;
    private TextView m_tvServerName;
    private TextView m_title;
    private ImageView m_attachmentView;
    private LinearLayout m_attachmentLayout;
    private LinearLayout m_responseLayout;
    private TextView m_navigationText;
    private Button m_btnOK;
    private Button m_btnNO;
    private Button m_btnRemark;
    private Button m_btnSuspend;
    private Button m_btnClosePositive;
    private Button m_btnCloseNegative;
    private Button m_btnNavigation;
    private ProgressBar m_downloadProgress;
    private View m_attachmentLoadingIndicator;

    private LinearLayout m_lInfoHeader;
    private LinearLayout m_lBottomButtonsLayout;

    private VideoView m_videoView;

    private LaunchDialog m_ltd;

    private LinearLayout mResponsesLN;
    private ListView mOpenTaskPropertiesListView;

    private RelativeLayout m_imgSwitcherLayout;
    private TextView m_tvPictureIndex;

    /**
     * The record being displayed; most click handlers re-check it for null because they can fire
     * long after they were installed.
     */
    private MSGRecord m_msgRecord;
    /**
     * Non-null while a picture-sequence loop is running. prepareAttachments starts a new loop only
     * when this is null, and the loop clears it when it exits.
     */
    private Thread m_loadPictureSequenceThread;
    /**
     * Index into getAttachments() for the image switcher. checkbounds keeps it in range by
     * wrapping around at both ends.
     */
    private int m_displayedAttachmentIndex = 0;
    /**
     * Toggles the INT callback button between dialing over SIP and hanging up.
     */
    private boolean m_bActiveOngoingCall = false;
    /**
     * Passed to AttachmentsOwner.request. It is cleared for picture sequences and for type 3
     * records so that those attachments are fetched again instead of served from cache.
     */
    private boolean m_bUseCache = true;
    /**
     * True once the attachment view holds a real file or the audio icon. Placeholder and failure
     * images reset it. The click handler and the NVR loader check it before acting.
     */
    private boolean attachmentViewHasAttachmentFile = false;
    /**
     * When false, showStatusBar and updateStatusBar do nothing. The non-NVR sequence loop clears
     * it so the download bar does not flash for every frame.
     */
    private boolean m_bShowStatusBar = true;
    /**
     * Read only through the synchronized canLoadPicture and written by stopLoadingPictures, so the
     * background sequence loop sees the stop request.
     */
    private boolean m_keepLoadingSequencePictures;
    /**
     * True while the video fills the screen. loadResponses refuses to rebuild during that time,
     * and the touch and completion listeners use it to toggle back.
     */
    private boolean m_bFullScreen;

    private Button m_btnCallback;
    private TextView m_callbackText;

    private SharedPreferences m_sharedPreferences;
    private String m_naviApp;
    private String m_serverAddress;
    private String m_serverPort;
    private String m_clientID;
    /**
     * Static, so every instance shares it. It holds the picture picked or taken for a task
     * comment. Opening the comment dialog resets it, and the dialog's OK handler reads it.
     */
    private static Uri m_lastAttachmentImageFile;

    /**
     * Width divided by height; it starts at 1 and is replaced when the player reports a real size.
     * setVideoSize and videoFullScreen divide or multiply by it.
     */
    private float m_VideoRatio = 1; // width/height ratio
    private MediaPlayer mAudioPlayer = null;

    /**
     * Non-null while an HTTP task comment is pending. The remark button will not open another
     * comment dialog while it is set, and handleMessage clears it on the reply.
     */
    private ADialog m_taskLoadProcessDialog;

    /**
     * A Handler created with no arguments binds to the looper of the thread that constructs the
     * fragment. Both the progress-dialog runnable and HttpCalls' reply messages run there.
     */
    private final TaskRemarkHandler m_taskRemarkHandler = new TaskRemarkHandler(this);

    /**
     * Holds the fragment only weakly, so a pending reply does not keep a destroyed fragment in
     * memory. A message that arrives after the fragment has been collected is dropped.
     */
    private static class TaskRemarkHandler extends Handler {

        private final WeakReference<DetailFragment> mDetailFragment;

        TaskRemarkHandler(DetailFragment detailFragment) {
            mDetailFragment = new WeakReference<>(detailFragment);
        }

        @Override
        public void handleMessage(Message message) {
            DetailFragment detailFragment = mDetailFragment.get();
            if (detailFragment != null) detailFragment.handleMessage(message);
        }
    }

    /**
     * Handles the HTTP reply for a task comment: 2001 shows the success text and 2002 the failure
     * text. In both cases the progress dialog is closed and DetailActivity finished only if the
     * dialog still exists, but the toast is shown every time.
     */
    private void handleMessage(Message msg) {

        switch (msg.what) {
            case 2001:
                if (m_taskLoadProcessDialog != null) {
                    if (m_taskLoadProcessDialog.isShowing()) {
                        m_taskLoadProcessDialog.cancel();
                    }
                    m_taskLoadProcessDialog = null;
                    if (m_DetailActivity != null) {
                        m_DetailActivity.finish();
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.dialog_requesttask_ok), Toast.LENGTH_LONG).show();
                break;
            case 2002:
                if (m_taskLoadProcessDialog != null) {
                    if (m_taskLoadProcessDialog.isShowing()) {
                        m_taskLoadProcessDialog.cancel();
                    }
                    m_taskLoadProcessDialog = null;
                    if (m_DetailActivity != null) {
                        m_DetailActivity.finish();
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.dialog_requesttask_fail), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        loadPreferences();
        try {
            m_DetailActivity = (DetailActivity) context;
        } catch (ClassCastException e) {
            L.v("Running from the RecordsActivity");
        }

        m_application = NApplication.CONTEXT;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        m_mainView = inflater.inflate(R.layout.detail_view, container, false);
        findViews(m_mainView);

        return m_mainView;
    }

    private void findViews(View v) {

        m_msg = v.findViewById(R.id.details_message);
        m_tvServerName = v.findViewById(R.id.details_servername);
        m_title = v.findViewById(R.id.details_title);
        m_lastStatusText = v.findViewById(R.id.details_message_last_status);
        m_attachmentView = v.findViewById(R.id.details_attachment_image);
        m_attachmentLoadingIndicator = v.findViewById(R.id.attachment_loading_progressBar);
        m_responseLayout = v.findViewById(R.id.details_response_layout);
        m_navigationText = v.findViewById(R.id.detail_location_text);
        m_btnNavigation = v.findViewById(R.id.detail_location_btn);
        m_imgSwitcherLayout = v.findViewById(R.id.imgSwitcherLayout);
        m_tvPictureIndex = v.findViewById(R.id.pictureIndex);
        m_attachmentLayout = v.findViewById(R.id.details_attachment_layout);
        m_btnOK = v.findViewById(R.id.detail_btn_accept);
        m_btnNO = v.findViewById(R.id.detail_btn_reject);
        m_btnRemark = v.findViewById(R.id.detail_btn_other);
        m_btnSuspend = v.findViewById(R.id.detail_btn_suspend);
        m_btnClosePositive = v.findViewById(R.id.detail_btn_close_posetive);
        m_btnCloseNegative = v.findViewById(R.id.detail_btn_close_negative);
        m_btnCallback = v.findViewById(R.id.detail_callback_btn);
        m_callbackText = v.findViewById(R.id.detail_callback_text);
        m_downloadProgress = v.findViewById(R.id.details_download_progress);
        m_lInfoHeader = v.findViewById(R.id.detail_info_header);
        m_lBottomButtonsLayout = v.findViewById(R.id.layout_buttons);
        m_videoView = v.findViewById(R.id.details_attachment_video);
        mEscalationLN = v.findViewById(R.id.details_escalation_ln);
        mEscalationTV = v.findViewById(R.id.details_escalation_tv);
        mOpenTaskPropertiesListView = v.findViewById(R.id.open_task_properties_list);
        mResponsesLN = v.findViewById(R.id.details_response_title_layout);

    }

    public void setMobiService(MobiService mobiService) {
        this.m_mobiService = mobiService;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (m_msgRecord != null) {
            updateDetail(m_msgRecord);
        }
    }

    private boolean mVisible = false;

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        mVisible = visible;

        if (visible) {
            startPlayingAudio();
        } else {
            stopPlayers();
        }
    }

    @Override
    public void onPause() {
        // Persists application files first so changes made on this screen survive. The unregister
        // call is wrapped because unregisterReceiver throws when the receiver was never
        // registered.
        m_application.saveFiles();
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(m_broadcastReceiver);
            }
        } catch (Exception ignored) {
        }
        stopPlayers();
        super.onPause();

    }

    @Override
    public void onResume() {
        try {
            // Listens for new messages, connection updates and the two download actions. NReceiver
            // handles them and can reach this fragment once requestAttachment has handed it over.
            IntentFilter intentFilter = new IntentFilter("at.newvoice.mobicall.NEW_MESSAGE");
            intentFilter.addAction("at.newvoice.mobicall.CONNECTION_UPDATE");
            intentFilter.addAction("NV_START_DOWNLOAD");
            intentFilter.addAction("NV_UPDATE_DOWNLOAD");

            if (getActivity() != null) {
                getActivity().registerReceiver(m_broadcastReceiver, intentFilter);
            }

        } catch (Exception ignored) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // Paired with onStop, so attachment and records-list callbacks only arrive while the
        // fragment is started.
        NApplication.CONTEXT.getAttachmentsOwner().addListener(this);
        NApplication.CONTEXT.getRecordsOwner().addListener(this);
        L.d("DetailFragment (" + this + ") started. Record: " + m_msgRecord);
        super.onStart();
    }

    @Override
    public void onStop() {
        NApplication.CONTEXT.getAttachmentsOwner().removeListener(this);
        NApplication.CONTEXT.getRecordsOwner().removeListener(this);
        L.d("DetailFragment (" + this + ") stopped. Record: " + m_msgRecord);
        super.onStop();
    }

    /**
     * Stores the record and makes this fragment its callback target without touching any view, so
     * it can be called before onCreateView. The record must not be null, because it is
     * dereferenced right away.
     */
    public void setRecord(MSGRecord record) {
        m_msgRecord = record;
        L.d("DetailFragment (" + this + ") setRecord called with: " + m_msgRecord);
        m_msgRecord.setMSGRecordInterface(this);
    }

    @Override
    public void onRecordsChanged() {
        prepareButtons();
    }

    public void setVisibility(int visibility) {
        // Requires onCreateView to have run; m_mainView is null before that.
        m_mainView.setVisibility(visibility);
    }

    private void loadPreferences() {
        m_sharedPreferences = NApplication.getApplicationSharedPreferences();
        // Defaults apply when a key is missing: port "5521", navigation app "gmaps", and empty
        // host and client ID. sendTaskComment and the navigation button read these copies.
        m_serverAddress = m_sharedPreferences.getString("ebAlertServerHost", "");
        m_serverPort = m_sharedPreferences.getString("ebAlertServerPort", "5521");
        m_clientID = m_sharedPreferences.getString("ebClientID", "");
        m_naviApp = m_sharedPreferences.getString("settings_NaviApplication", "gmaps");
    }

    public void initValues() {
        // Resets the display flags and hides the whole attachment area. It touches views, so it
        // can only run after onCreateView.
        m_bActiveOngoingCall = false;
        m_bUseCache = true;
        attachmentViewHasAttachmentFile = false;
        m_bShowStatusBar = true;
        m_keepLoadingSequencePictures = false;
        m_bFullScreen = false;
        m_displayedAttachmentIndex = 0;

        m_attachmentView.setImageDrawable(null);
        m_imgSwitcherLayout.setVisibility(View.GONE);
        m_attachmentLayout.setVisibility(View.GONE);
        m_attachmentLoadingIndicator.setVisibility(View.GONE);
    }

    public void updateDetail(MSGRecord record) {
        // The record is stored before the view check, so a call made before the view exists still
        // takes effect once onViewCreated renders it.
        m_msgRecord = record;
        L.d("DetailFragment (" + this + ") updateDetail called with record: " + m_msgRecord);

        int showEscalation = this.m_msgRecord.isEscalation() ? View.VISIBLE : View.GONE;

        // show escalation text for normal massages
        View v = getView();
        if (v == null) {
            return;
        }

        v.findViewById(R.id.txtEscalation).setVisibility(showEscalation);

        // A theme name switches to the record's own background, title and message colors;
        // otherwise the defaults are white background and black text.
        if (this.m_msgRecord.getThemeName() != null) {
            m_mainView.setBackgroundColor(m_msgRecord.getBackgroundColor());
            m_title.setTextColor(m_msgRecord.getTitleTextColor());
            m_msg.setTextColor(m_msgRecord.getMessageTextColor());
        } else {
            m_mainView.setBackgroundColor(Color.WHITE);
            m_title.setTextColor(Color.BLACK);
            m_msg.setTextColor(Color.BLACK);
        }

        m_msgRecord.setMSGRecordInterface(this);
        m_title.setText(m_msgRecord.getTitle());

        // Type 5 records show a property list instead of the message text. The list height is set
        // to the sum of its row heights so every row shows inside the scrolling parent.
        if (m_msgRecord.getType() == 5) {
            m_msg.setVisibility(View.GONE);
            mOpenTaskPropertiesListView.setVisibility(View.VISIBLE);
            m_lInfoHeader.setBackgroundColor(m_msgRecord.getBackgroundColor());
            mResponsesLN.setBackgroundColor(m_msgRecord.getBackgroundColor());
            OpenTaskPropertiesAdapter openTaskPropertiesAdapter = new OpenTaskPropertiesAdapter(m_application, m_msgRecord.getOpenTaskListProperties());
            mOpenTaskPropertiesListView.setAdapter(openTaskPropertiesAdapter);
            ViewGroup.LayoutParams params = mOpenTaskPropertiesListView.getLayoutParams();
            params.height = calculateViewHeight(mOpenTaskPropertiesListView);
            mOpenTaskPropertiesListView.setLayoutParams(params);
            mOpenTaskPropertiesListView.requestLayout();
        } else {
            m_msg.setText(m_msgRecord.getMessage());
            mOpenTaskPropertiesListView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(m_msgRecord.getServerName())) {
            m_tvServerName.setVisibility(View.VISIBLE);
            m_tvServerName.setText(m_msgRecord.getServerName());
        } else {
            m_tvServerName.setVisibility(View.GONE);
        }


        // Does nothing while a placeholder or failure image is shown. For an audio attachment
        // (type 103) it toggles playback; any other type opens the local file enlarged.
        // processPDFAttachment replaces this listener for PDFs.
        m_attachmentView.setOnClickListener(v1 -> {
            Attachment attachment = getCurrentAttachmentToShow();
            L.d("Clicked on the attachment view for attachment " + (attachmentViewHasAttachmentFile ? "WITH" : "without") + " locale file for: " + attachment);
            if (attachment != null && attachmentViewHasAttachmentFile) {
                if (attachment.type == 103) {
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                        stopPlayers();
                    } else {
                        startPlayingAudio();
                    }
                } else {
                    enlargePicture(attachment.localFileData);
                }
            }
        });

        m_attachmentView.setAdjustViewBounds(true);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Caps the attachment image at the width ViewUtils computes for this activity, with
            // adjustViewBounds keeping the aspect ratio.
            m_attachmentView.setMaxWidth(ViewUtils.getImageWidth(activity, 0));
        }
        // Responses, status and buttons come first. prepareAttachments may then show the switcher
        // or start threads, and the type 4 block below overrides what prepareButtons and
        // parseRecordStatus set.
        loadResponses();
        parseRecordStatus();
        prepareButtons();
        prepareAttachments();
        // no OK, NOK Button and Remark
        if (m_msgRecord.getType() == 4) {
            m_btnOK.setVisibility(View.GONE);
            m_btnNO.setVisibility(View.GONE);
            m_btnRemark.setVisibility(View.GONE);
            m_responseLayout.setVisibility(View.GONE);
            // Type 4 gets a fixed icon and a fixed "read" status text, replacing what
            // parseRecordStatus set a few lines earlier.
            setStatusDrawable(R.drawable.agenda_big);
            m_lastStatusText.setText(getString(R.string.detail_last_status) + " " + getString(R.string.read));
            TextView headerResponse = v.findViewById(R.id.header_history_layout);
            headerResponse.setVisibility(View.GONE);

        }


        // The camera link is used only when the record has no attachments. An rtsp link plays
        // inline in the video view; any other non-empty link shows the browser button instead.
        if (m_msgRecord.getAttachments().isEmpty() && m_msgRecord.getCameraLink() != null && !m_msgRecord.getCameraLink().isEmpty()) {
            if (m_msgRecord.getCameraLink().startsWith("rtsp://")) {
                startPlayingUri(m_msgRecord.getCameraLink());
            } else
                showBrowserButton();
        }

        if (m_msgRecord.isEscalation()) {
            mEscalationLN.setVisibility(View.VISIBLE);
            // An escalation counter below 1 hides the number but keeps the escalation row visible;
            // for example, 0 shows only the row.
            String showCount = "" + m_msgRecord.getEscalationCounter();
            if (m_msgRecord.getEscalationCounter() < 1) {
                mEscalationTV.setVisibility(View.GONE);
            } else {
                mEscalationTV.setVisibility(View.VISIBLE);
                mEscalationTV.setText(showCount);
            }
        } else {
            mEscalationLN.setVisibility(View.GONE);
        }

        // The special coloring applies only to type 5 records opened from the open-task list with
        // the HBA features enabled.
        if (Utils.areSpecialHBAFeaturesEnabled() && RecordsActivity.isShowingOpenTaskList() && m_msgRecord.getType() == 5) {
            doColoringForHBA();
        }

        // With the HBA features enabled, the button bar is hidden whenever the open-task list is
        // not showing, even if prepareButtons made it visible.
        if (Utils.areSpecialHBAFeaturesEnabled()) {
            if (!RecordsActivity.isShowingOpenTaskList()) {
                m_lBottomButtonsLayout.setVisibility(View.GONE);
            }
        }


    }

    private int calculateViewHeight(ListView gridView) {
        // Builds each row from the adapter, measures it with no size limits and adds the heights.
        // For example, three rows measuring 48, 48 and 60 px give 156. Only row heights are
        // summed.
        int totalHeight = 0;

        // 1. get the adapter
        ListAdapter adapter = gridView.getAdapter();

        // 2. each row
        for (int i = 0; i < gridView.getCount(); i++) {
            View gridItem = adapter.getView(i, null, gridView);
            gridItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // 3. summarize each item height
            totalHeight += gridItem.getMeasuredHeight();
        }
        return totalHeight;
    }

    private void parseRecordStatus() {

        FragmentActivity activity = getActivity();

        if (m_msgRecord != null && activity != null) {

            if (m_msgRecord.getType() != 5) {
                m_lastStatusText.setText(getString(R.string.detail_last_status) + " " + m_msgRecord.getLastStatusAsString(activity));
            } else {
                m_lastStatusText.setVisibility(View.GONE);
            }

            setStatusDrawable(m_msgRecord.getStatusIconResource(m_sharedPreferences));
        }
    }

    private void prepareButtons() {

        m_btnOK.setVisibility(View.GONE);
        m_btnNO.setVisibility(View.GONE);
        m_btnRemark.setVisibility(View.GONE);
        m_btnSuspend.setVisibility(View.GONE);
        m_btnClosePositive.setVisibility(View.GONE);
        m_btnCloseNegative.setVisibility(View.GONE);
        m_btnCallback.setVisibility(View.GONE);
        m_callbackText.setVisibility(View.GONE);
        m_navigationText.setVisibility(View.GONE);
        m_btnNavigation.setVisibility(View.GONE);
        m_lBottomButtonsLayout.setVisibility(View.GONE);
        L.i("DetailFragment: Status Type: " + (m_msgRecord == null ? "NO RECORD" : m_msgRecord.getStatusType()));

        if (m_msgRecord == null) {
            L.w("Aborting 'prepareButtons': m_msgRecord is null");
            return;
        }

        // Each prepare call installs a click listener that reads m_msgRecord when clicked, not the
        // record passed in. The navigation and callback preparers also set their own visibility.
        prepareOKButton(m_msgRecord);

        prepareNOButton(m_msgRecord);

        prepareRemarkButton();

        prepareSuspendButton();

        prepareClosePositiveButton();

        prepareCloseNegativeButton();

        prepareNavigationButton(m_msgRecord);

        prepareCallbackButton(m_msgRecord);

        // For type 3 records with the HBA features enabled, the list returned by getActions is
        // cleared, so no action buttons appear.
        ArrayList<MSGRecord.RecordAction> buttons = m_msgRecord.getActions();

        if (m_msgRecord.getType() == 3 && Utils.areSpecialHBAFeaturesEnabled()) {
            buttons.clear();
        }

        if (!buttons.isEmpty()) {

            m_lBottomButtonsLayout.setVisibility(View.VISIBLE);

            for (MSGRecord.RecordAction action : buttons) {
                switch (action) {
                    case ACCEPT:
                        m_btnOK.setVisibility(View.VISIBLE);
                        break;
                    case ACCEPT_TASK:
                        m_btnOK.setVisibility(View.VISIBLE);
                        Drawable r = ResourcesCompat.getDrawable(getResources(), R.drawable.running_small, null);
                        m_btnOK.setCompoundDrawablesWithIntrinsicBounds(r, null, null, null);
                        break;
                    case REJECT:
                        m_btnNO.setVisibility(View.VISIBLE);
                        break;
                    case COMMENT:
                        m_btnRemark.setVisibility(View.VISIBLE);
                        break;
                    case SUSPEND:
                        m_btnSuspend.setVisibility(View.VISIBLE);
                        break;
                    case CLOSE_POSITIVE:
                        m_btnClosePositive.setVisibility(View.VISIBLE);
                        break;
                    case CLOSE_NEGATIVE:
                        m_btnCloseNegative.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // Type 5 always shows the button bar and returns before the confirmation-type check, which
        // would otherwise hide it.
        if (m_msgRecord.getType() == 5) {
            m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Confirmation type 0 hides the bar even if actions made buttons visible, and 1 forces it
        // visible. Any other value keeps what the actions loop decided.
        if (m_msgRecord.getConfirmationType() == 0) {
            m_lBottomButtonsLayout.setVisibility(View.GONE);
        } else if (m_msgRecord.getConfirmationType() == 1) {
            m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void prepareOKButton(MSGRecord msgRecord) {

        if (msgRecord.getMenuYes() != null) {
            m_btnOK.setText(msgRecord.getMenuYes());
        }

        m_btnOK.setOnClickListener(v -> {
            L.h("Did tap on OK in details for record " + m_msgRecord);

            if (m_msgRecord == null) {
                return;
            }

            RecordsOwner owner = NApplication.CONTEXT.getRecordsOwner();

            owner.acknowledgeAlarm(m_msgRecord);

            if (!m_msgRecord.isStillValid()) {
                Toast.makeText(getActivity(), getString(R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
                prepareButtons();
                return;
            }

            owner.respondWithAcceptance(m_msgRecord);
            updateDetail(m_msgRecord);

        });
    }

    private void prepareNOButton(MSGRecord msgRecord) {
        // Works like OK: acknowledge, then check validity. On expiry it toasts and rebuilds the
        // buttons. Otherwise it sends a rejection and closes DetailActivity.
        if (msgRecord.getMenuNo() != null) {
            m_btnNO.setText(msgRecord.getMenuNo());
        }

        m_btnNO.setOnClickListener(v -> {
            L.h("Did tap on NO in details for record " + m_msgRecord);
            if (m_msgRecord == null) {
                return;
            }

            RecordsOwner owner = NApplication.CONTEXT.getRecordsOwner();
            owner.acknowledgeAlarm(m_msgRecord);

            if (!m_msgRecord.isStillValid()) {
                Toast.makeText(getActivity(), getString(R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
                prepareButtons();
                return;
            }

            owner.respondWithRejection(m_msgRecord);

            // close view
            if (m_DetailActivity != null) {
                m_DetailActivity.finish();
            }
        });
    }

    private void prepareRemarkButton() {
        // Requires a connected service. Type 1 records get a remark dialog that answers with a
        // rejection plus text. Types 3 and 5 get a comment dialog with optional picture. Any other
        // type does nothing.
        m_btnRemark.setOnClickListener(v -> {
            L.h("Did tap on REMARK in details for record " + m_msgRecord);
            if (m_msgRecord == null) {
                return;
            }

            if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {

                if (m_msgRecord.getType() == 1) {

                    RemarkAlertDialog dialog = new RemarkAlertDialog(getActivity());
                    dialog.setButton(getString(R.string.dialog_remark_alert_btn_remark),
                            v1 -> {
                                NApplication.CONTEXT.getRecordsOwner().respondNoWithRemarkMessage(m_msgRecord, dialog.getRemarkMessage());
                                dialog.dismiss();

                                // update views
                                if (m_DetailActivity != null) {
                                    m_DetailActivity.finish();
                                } else {
                                    // When no DetailActivity hosts the fragment, the response list
                                    // is rebuilt in place so the new remark appears.
                                    loadResponses();
                                }
                            });
                    dialog.setButton2(getString(R.string.dialog_remark_alert_btn_cancel), v1 -> dialog.dismiss());
                    dialog.show();

                } else if ((m_msgRecord.getType() == 3)
                        || (m_msgRecord.getType() == 5)) {

                    // Besides repeating the connection check, this refuses to open a second
                    // comment dialog while an HTTP comment request is still pending.
                    if (m_mobiService != null && m_mobiService.isConnectedToAnyServer() && m_taskLoadProcessDialog == null) {

                        // Clears the shared picture so a picture chosen for an earlier comment is
                        // not attached to this one.
                        m_lastAttachmentImageFile = null;

                        m_ltd = new LaunchDialog(getActivity(), null);
                        m_ltd.setTitle(getString(R.string.dialog_choose_task_comment_t));
                        m_ltd.setTaskName(m_msgRecord.getTitle());

                        m_ltd.setButton2(getString(android.R.string.cancel), v1 -> {
                            m_ltd.dismiss();
                        });

                        // Sends the comment to the server first, then records a local response
                        // entry so the history shows it at once, marked as delivered.
                        m_ltd.setButton(getString(android.R.string.ok), v1 -> {

                            m_ltd.dismiss();
                            sendTaskComment(m_ltd.getTaskTitle(), m_ltd.getTaskMessage(), m_lastAttachmentImageFile);

                            final MSGResponse responseMessage = new MSGResponse();

                            responseMessage.RESPONSE_MSG = m_ltd.getTaskMessage();
                            responseMessage.RESPONSE_SUBJECT = m_ltd.getTaskTitle();
                            responseMessage.RESPONSE_ACTOR = Utils.getCurrentPersonName();

                            // The local entry's status is -1 with the HBA features enabled and 2
                            // otherwise.
                            if (Utils.areSpecialHBAFeaturesEnabled()) {
                                responseMessage.RESPONSE_STATUS = -1;
                            } else {
                                responseMessage.RESPONSE_STATUS = 2;
                            }

                            responseMessage.RESPONSE_TIME = System.currentTimeMillis();
                            responseMessage.RESPONSE_STATUS_TYPE = "M";
                            responseMessage.DELIVERED = true;

                            // The picture is copied into app storage on a background thread. The
                            // response is added to the record before the copy finishes, so
                            // IMAGE_URI is filled in later. A save is then posted to the main
                            // thread to persist that path.
                            if (m_lastAttachmentImageFile != null) {

                                final String imgDest = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/rem_" + System.currentTimeMillis() + ".jpg";

                                String srcPath;

                                if (m_lastAttachmentImageFile.toString().startsWith("content://")) {
                                    srcPath = FileUtils.getRealPathFromURI(m_lastAttachmentImageFile, getActivity());
                                } else {
                                    srcPath = m_lastAttachmentImageFile.toString().substring(7);
                                }
                                final String sourcePath = srcPath;

                                new Thread(){
                                    @Override
                                    public void run() {
                                        try {
                                            FileUtils.copyFile(sourcePath, imgDest);
                                            responseMessage.IMAGE_URI = imgDest;
                                            new Handler(Looper.getMainLooper()).post(() -> m_application.saveFiles());

                                        } catch (IOException e) {
                                            L.e("Error while copying " + m_lastAttachmentImageFile.toString() + ": " + e.getMessage());
                                            responseMessage.IMAGE_URI = null;
                                        }
                                    }
                                }.start();
                            }

                            // Type 5 records keep comments in their open-task history; all other
                            // types add them to the response list.
                            if (m_msgRecord.getType() == 5) {
                                m_msgRecord.addOpenTaskListHistory(new OpenTaskHistoryModel(responseMessage.RESPONSE_SUBJECT, responseMessage.RESPONSE_MSG, responseMessage.RESPONSE_ACTOR, responseMessage.RESPONSE_STATUS, responseMessage.RESPONSE_TIME));
                            } else {
                                m_msgRecord.addResponseMSG(responseMessage);
                            }
                            m_application.saveFiles();

                        });

                        // Creates the output URI first and stores it in the shared field, then
                        // opens the photo options menu, so the OK handler later attaches that URI.
                        m_ltd.setOnPictureButtonClickListener(v12 -> {
                            m_lastAttachmentImageFile = FileUtils.getOutputImageFileUri(getActivity());
                            Utils.showMenuPhotoOptions((OrientedActivity) requireActivity());
                        });

                        m_ltd.show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
                    }

                }

            } else {
                Toast.makeText(getActivity(), getString(R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void prepareSuspendButton() {

        m_btnSuspend.setOnClickListener(v -> {

            L.h("Suspend button tapped for " + m_msgRecord);

            if (m_msgRecord == null) {
                return;
            }

            MSGResponse msgResponse = new MSGResponse();
            msgResponse.RESPONSE_MSG = "";
            msgResponse.RESPONSE_STATUS = 2;
            msgResponse.RESPONSE_TIME = System.currentTimeMillis();
            msgResponse.RESPONSE_STATUS_TYPE = "S";
            m_msgRecord.addResponseMSG(msgResponse);

            m_application.saveFiles();

            sendMessage();

            // close view
            if (m_DetailActivity != null) {
                m_DetailActivity.finish();
            }
        });
    }

    private void prepareClosePositiveButton() {

        m_btnClosePositive.setOnClickListener(v -> {

            L.h("Positive button tapped for " + m_msgRecord);
            if (m_msgRecord == null) {
                return;
            }

            MSGResponse msgResponse = new MSGResponse();
            msgResponse.RESPONSE_MSG = "";
            msgResponse.RESPONSE_STATUS = 2;
            msgResponse.RESPONSE_TIME = System.currentTimeMillis();
            msgResponse.RESPONSE_STATUS_TYPE = "C";  // closes the task
            m_msgRecord.addResponseMSG(msgResponse);

            m_application.saveFiles();

            parseRecordStatus();
            sendMessage();

            // close view
            if (m_DetailActivity != null) {
                m_DetailActivity.finish();
            }
        });
    }

    private void prepareCloseNegativeButton() {

        m_btnCloseNegative.setOnClickListener(v -> {

            L.h("Close negative button tapped for " + m_msgRecord);
            if (m_msgRecord == null) {
                return;
            }

            MSGResponse msgResponse = new MSGResponse();
            msgResponse.RESPONSE_MSG = "";
            msgResponse.RESPONSE_STATUS = 2;
            msgResponse.RESPONSE_TIME = System.currentTimeMillis();
            msgResponse.RESPONSE_STATUS_TYPE = "c"; // closes the task
            m_msgRecord.addResponseMSG(msgResponse);

            m_application.saveFiles();

            sendMessage();

            // close view
            if (m_DetailActivity != null) {
                m_DetailActivity.finish();
            }
        });
    }

    private void enlargePicture(String path) {
        // Passes the path as the PICTURE_DISPLAY extra; WebViewActivity is expected to show it
        // full size.
        L.d("Enlarge pic: " + path);

        Intent intentImageIntent = new Intent(getActivity(), WebViewActivity.class);
        intentImageIntent.putExtra("PICTURE_DISPLAY", path);
        startActivity(intentImageIntent);
    }

    private void setStatusDrawable(int resID) {
        // Puts the status icon at the left of the title text, with no icons on the other sides.
        m_title.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
    }

    @Override
    public void onResponseAdded(MSGResponse response) {
        L.d("MCALL", "Response added " + getActivity());
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::loadResponses);
        }
    }

    @Override
    public void onStatusUpdated() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::parseRecordStatus);
        }
    }

    private void loadResponses() {

        // Skipped during fullscreen playback, because rebuilding would make the response layout
        // visible again after videoFullScreen hid it.
        if (m_bFullScreen && m_videoView.isPlaying()) {
            return;
        }

        if (m_msgRecord == null) {
            return;
        }

        View v = getView();
        if (v == null) {
            return;
        }

        // rebuild the list of responses
        m_responseLayout.removeAllViews();

        // The layout is cleared before refilling, so repeated calls never duplicate rows.
        Vector<MSGResponse> _responses = m_msgRecord.getResponseMessages();

        if (_responses.size() > 0) {

            m_responseLayout.setVisibility(View.VISIBLE);
            // Walks the vector from its last element to its first, so the element stored last
            // appears at the top.
            for (int k = _responses.size() - 1; k >= 0; k--) {

                MSGResponse msgResponse = _responses.elementAt(k);

                if (msgResponse != null) {

                    // Only the element at index 1 is checked for status 2. In that case accept,
                    // reject and the message input (if the layout contains one) are hidden.
                    if (k == 1 && msgResponse.RESPONSE_STATUS == 2) {

                        v.findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
                        v.findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
                        View editLayout = v.findViewById(R.id.details_response_msg_input);
                        if (editLayout != null) {
                            editLayout.setVisibility(View.GONE);
                        }

                    } else if ((m_msgRecord.getType() == 1)
                            && msgResponse.RESPONSE_STATUS_TYPE.equalsIgnoreCase("O")
                            || msgResponse.RESPONSE_STATUS_TYPE.equalsIgnoreCase("R")) {
                        v.findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
                        v.findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
                    } else if (msgResponse.RESPONSE_STATUS == 4) {
                        v.findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
                        v.findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
                    }

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    LinearLayout response = (LinearLayout) inflater.inflate(R.layout.response_row, null);
                    response.setOnClickListener(v1 -> {

                        if (m_msgRecord == null) {
                            return;
                        }

                        // Opening a "CO" response sets the record's report-to-read flag to false
                        // and persists it.
                        if (msgResponse.RESPONSE_STATUS_TYPE.equals("CO")) {
                            m_msgRecord.setReportToRead(false);
                            m_application.saveFiles();
                        }

                        final ADialog dialog = new ADialog(getActivity());
                        dialog.setTitle(getString(R.string.records_dialog_disconnect_title));
                        dialog.setMessage(getString(R.string.records_dialog_disconnect_message));
                        dialog.setType(ADialog.Type.alert);
                        dialog.setIcon(msgResponse.getResourceImage(m_msgRecord.getType(), Utils.areSpecialHBAFeaturesEnabled()));
                        // Status type "UNKNOWN" takes its title from the numeric status. Type 5
                        // records prefer a non-empty subject. Everything else uses the text for
                        // the status type.
                        if ("UNKNOWN".equalsIgnoreCase(msgResponse.RESPONSE_STATUS_TYPE)) {
                            dialog.setTitle(MSGResponse.getStringToStatus(msgResponse.RESPONSE_STATUS, getActivity()));
                        } else {
                            if (m_msgRecord.getType() == 5) {
                                if (!TextUtils.isEmpty(msgResponse.RESPONSE_SUBJECT)) {
                                    dialog.setTitle(msgResponse.RESPONSE_SUBJECT);
                                } else {
                                    dialog.setTitle(MSGResponse.getStringToType(msgResponse.RESPONSE_STATUS_TYPE, getActivity()));
                                }
                            } else {
                                dialog.setTitle(MSGResponse.getStringToType(msgResponse.RESPONSE_STATUS_TYPE, getActivity()));
                            }
                        }

                        // kk is the 1–24 hour field, so a response at midnight shows hour 24
                        // rather than 00.
                        String msgString = getString(R.string.detail_response_dialog_date) + "\n" +
                                DateFormat.format("kk:mm:ss - MMM dd yyyy", msgResponse.RESPONSE_TIME).toString();

                        if (!msgResponse.RESPONSE_MSG.isEmpty()) {
                            msgString += "\n" + getString(R.string.detail_response_dialog_message) + "\n" + msgResponse.RESPONSE_MSG;
                        }

                        dialog.setMessage(msgString);
                        dialog.setButton(getResources().getString(R.string.detail_response_dialog_btn), v2 -> dialog.dismiss());

                        // The attachment button appears only when the response has an image path,
                        // and it opens that path enlarged.
                        if (msgResponse.IMAGE_URI != null) {
                            dialog.setButton2(getResources().getString(R.string.detail_layout_attachment), v2 -> {
                                enlargePicture(msgResponse.IMAGE_URI);
                                dialog.dismiss();
                            });
                        }
                        dialog.show();
                    });

                    TextView tv = response.findViewById(R.id.details_response_date);
                    tv.setText(msgResponse.getTimeString(getActivity()));

                    tv = response.findViewById(R.id.details_response_message);
                    tv.setText(msgResponse.RESPONSE_MSG);
                    View iv = response.findViewById(R.id.details_response_image);
                    iv.setBackgroundResource(msgResponse.getResourceImage(m_msgRecord.getType(), Utils.areSpecialHBAFeaturesEnabled()));

                    // Type 5 rows show the subject for "M" (comment) entries and the status text
                    // otherwise, and they show the actor. Other types always show the status text
                    // and hide the actor.
                    if (m_msgRecord.getType() == 5) {
                        if (msgResponse.RESPONSE_STATUS_TYPE.equalsIgnoreCase("M")) {
                            tv = response.findViewById(R.id.details_response_type);
                            tv.setText(msgResponse.RESPONSE_SUBJECT);
                        } else {
                            tv = response.findViewById(R.id.details_response_type);
                            tv.setText(msgResponse.getStatusAsString(getActivity(), m_msgRecord));
                        }
                        tv = response.findViewById(R.id.details_response_actor);
                        tv.setText(msgResponse.RESPONSE_ACTOR);
                    } else {
                        tv = response.findViewById(R.id.details_response_type);
                        tv.setText(msgResponse.getStatusAsString(getActivity(), m_msgRecord));
                        tv = response.findViewById(R.id.details_response_actor);
                        tv.setVisibility(View.GONE);
                    }
                    m_responseLayout.addView(response);
                }
            }
            m_responseLayout.invalidate();
        }
    }

    public void sendMessage() {

        if (m_msgRecord == null) {
            return;
        }

        NApplication.OUTGOING_Q.add(m_msgRecord);
        m_mobiService.startOutgoingProcess();
    }

    private void sendTaskComment(final String title, final String message, final Uri attachmentUri) {

        if (m_msgRecord == null) {
            L.e("msgRecord missing! Can not sendTaskComment");
            return;
        }

        final String taskID = m_msgRecord.getTaskID();
        final String jobId = m_msgRecord.getJobId();

        final MSGSendTask st = new MSGSendTask();
        st.setCommandtype("8");
        st.setServerAddress(m_serverAddress);
        st.setServerPort(m_serverPort);
        st.setClientID(m_clientID);
        st.setTaskID(taskID);
        st.setSubject(title);
        st.setMessage(message);
        st.setAttachment(attachmentUri);

        new Thread() {
            public void run() {

                if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0 ||
                        MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0) {

                    String _attachmentID = null,
                            _attachmentData = null;

                    if (attachmentUri != null) {
                        // The attachment ID is an underscore followed by a fresh job ID.
                        _attachmentID = "_" + Utils.createJobID();
                        L.d("Send task attachment: " + String.valueOf(attachmentUri));
                        FragmentActivity activity = getActivity();
                        // The thread can outlive the fragment's attachment. Without an activity
                        // the file is not encoded and the comment goes out with a null attachment
                        // body.
                        if (activity != null) {
                            _attachmentData = FileUtils.encodeAttachment(activity, attachmentUri);
                        } else {
                            L.e("Can not base64encode file " + String.valueOf(attachmentUri) + ": Not bound to activity!");
                        }
                    }
                    m_mobiService.getConnectionManager().sendXMLTaskComment(jobId, taskID, title, message, _attachmentID, _attachmentData);

                } else {
                    // The dialog is queued on m_taskRemarkHandler before the request goes out, so
                    // it is set up before the reply is handled.
                    m_taskRemarkHandler.post(() -> {
                        m_taskLoadProcessDialog = new ADialog(getActivity());
                        m_taskLoadProcessDialog.setTitle(getString(R.string.dialog_requesttask_title));
                        m_taskLoadProcessDialog.setMessage(getString(R.string.dialog_requesttask_msg));
                        m_taskLoadProcessDialog.setCancelable(false);
                        m_taskLoadProcessDialog.setType(ADialog.Type.process);
                        m_taskLoadProcessDialog.setIcon(R.drawable.remark_small);
                        m_taskLoadProcessDialog.show();
                    });

                    HttpCalls.sendTask(st, m_taskRemarkHandler, getActivity());
                }
            }
        }.start();
    }

    private void prepareAttachments() {

        L.d("Prepare attachments for record " + m_msgRecord);
        final Vector<Attachment> attachments = getAttachments();

        if (attachments.size() < 1) {
            L.d(".. no attachments found");
            return;
        }

        L.d("Attachments available " + attachments.size());

        m_attachmentLayout.setVisibility(View.VISIBLE);

        if (attachments.size() > 1) {
            prepareMultipleImagesLayout();
        }

        for (int i = 0; i < attachments.size(); ++i) {

            try {

                final Attachment attachment = attachments.get(i);
                // A type 104 attachment whose duration equals its interval has only one frame to
                // show, so it is treated like a plain image; for example, duration 5 and interval
                // 5.
                final boolean isSingleImageSequence = attachment.type == 104 &&
                        attachment.duration == attachment.interval;
                L.d("Preparing  attachment " + attachment.type);

                if (attachment.type == 102 || isSingleImageSequence) {

                    L.d(".. as image attachment with fileID " + attachment.fileId);

                    prepareImageAttachment(attachment, i);

                } else if (attachment.type == 104) {
                    // A live sequence needs fresh frames, so the cache is turned off. The loop
                    // flag is set before the thread starts so canLoadPicture returns true on the
                    // first check.
                    m_keepLoadingSequencePictures = true;
                    m_bUseCache = false;

                    m_attachmentView.setVisibility(View.VISIBLE);
                    if (attachment.localFileData != null) {
                        setAttachmentPic(attachment.localFileData);
                    } else {
                        showPlaceholderImage();
                    }

                    // Only one sequence thread runs at a time; a second type 104 attachment does
                    // not start another.
                    if (m_loadPictureSequenceThread == null) {
                        m_loadPictureSequenceThread = new Thread(() -> loadPictureSequence(attachment));
                        m_loadPictureSequenceThread.start();
                    }
                } else if (attachment.type == 105) {

                    // Playback expires duration seconds after the record timestamp; with duration
                    // 60 the video is refused once 60000 ms have passed. Duration 0 never expires,
                    // and only the first attachment starts playing on its own.
                    final long ts = m_msgRecord == null ? 0 : m_msgRecord.getTimeStamp();

                    if (attachment.duration != 0 && attachment.duration * 1000L
                            <= System.currentTimeMillis() - ts) {

                        Toast.makeText(DetailFragment.this.getActivity(), R.string.video_has_expired, Toast.LENGTH_LONG).show();
                        m_attachmentLayout.setVisibility(View.GONE);

                    } else if (i == 0) {
                        startPlayingUri(attachment.link);
                    }

                } else if (attachment.type == 106) {
                    processPDFAttachment(attachment);
                } else if (attachment.type == 103) {
                    processAudioAttachment(attachment);
                }

            } catch (Exception e) {
                L.e(e);
            }
        }
    }

    private void prepareImageAttachment(Attachment attachment, int index) {

        if (m_msgRecord == null) {
            L.e("msgRecord missing! Can not prepareImage attachment");
            return;
        }
        m_bUseCache = m_msgRecord.getType() != 3; // always get fresh images for task

        m_attachmentView.setVisibility(View.VISIBLE);

        L.d("prepareImage attachment. localFileData is " + attachment.localFileData);

        if (attachment.localFileData != null) {

            Drawable current = m_attachmentView.getDrawable();

            if (current == null && index == 0) {
                setAttachmentPic(attachment.localFileData);
            }

        } else {
            showPlaceholderImage();
            if (attachment.useNVR) {
                fetchAttachmentImagePerNVR(attachment);
            } else {
                requestAttachment(attachment);
            }
        }
    }

    private void fetchAttachmentImagePerNVR(Attachment attachment) {

        new Thread(() -> {
            L.d("load image");
            HttpCalls.loadImage(attachment);
            L.d("done loading image");

            if (attachment.localFileData != null) {
                L.d("image not null: set image to display");
                if (!attachmentViewHasAttachmentFile) {
                    m_attachmentView.post(() -> setAttachmentPic(attachment.localFileData));
                }
            } else {
                L.d("image null");
            }
        }, "NVRImageLoading").start();
    }

    private void loadPictureSequence(Attachment attachment) {

        if (m_msgRecord == null) {
            L.e("Not loading picture sequence: msgRecord missing");
            return;
        }

        final long finishTime = m_msgRecord.getTimeStamp() + attachment.duration * 1000L;

        while ((System.currentTimeMillis() - finishTime < 0) && canLoadPicture()) {

            if (attachment.useNVR) {
                // With NVR, a failed load ends the loop after showing the last frame that was
                // received.
                if (!HttpCalls.loadImage(attachment)) {
                    L.d("VIDEO", "Load picture - no more pic available");
                    if (attachment.localFileData != null) {
                        requireActivity().runOnUiThread(() -> {
                            // Setting null first makes the ImageView reload, because setImageURI
                            // skips a URI equal to the current one and the file at that path has
                            // changed.
                            m_attachmentView.setImageURI(null);
                            m_attachmentView.setImageURI(Uri.parse(attachment.localFileData));
                        });
                    }
                    break;
                }
            } else {
                // Without NVR, each frame is requested on the UI thread, and the download bar and
                // the global DO_CAMSEQ flag are set for camera-sequence mode.
                requireActivity().runOnUiThread(() -> requestAttachment(attachment));
                m_bShowStatusBar = false;
                NApplication.DO_CAMSEQ = true;
            }

            if (attachment.localFileData != null) {
                requireActivity().runOnUiThread(() -> {
                    m_attachmentView.setImageURI(null);
                    m_attachmentView.setImageURI(Uri.parse(attachment.localFileData));
                });
            }

            try {
                // The interval is in seconds and may be fractional; 0.5 becomes a 500 ms pause.
                Thread.sleep((long) (attachment.interval * 1000.0f));
            } catch (InterruptedException e) {
                L.e(e);
            }
        }
        // Cleared on exit so a later prepareAttachments can start a new sequence thread.
        m_loadPictureSequenceThread = null;
    }

    private void prepareNavigationButton(MSGRecord msgRecord) {

        // Coordinates show both the text "lat, lon" and the navigation button. A location string
        // alone shows only the text. With neither, both stay hidden.
        final boolean hasCoordinates = !msgRecord.getLatitude().isEmpty() && !msgRecord.getLongitude().isEmpty();
        final boolean hasLocation = !msgRecord.getLocation().isEmpty();

        if (hasCoordinates) {
            m_btnNavigation.setVisibility(View.VISIBLE);
            m_navigationText.setVisibility(View.VISIBLE);
            String latLang = msgRecord.getLatitude() + ", " + msgRecord.getLongitude();
            m_navigationText.setText(latLang);
        } else if (hasLocation) {
            m_navigationText.setVisibility(View.VISIBLE);
            m_btnNavigation.setVisibility(View.GONE);
            m_navigationText.setText(msgRecord.getLocation());
        } else {
            m_navigationText.setVisibility(View.GONE);
            m_btnNavigation.setVisibility(View.GONE);
        }

        m_btnNavigation.setOnClickListener(v -> {
            L.h("Did click navigation button for record: " + m_msgRecord);
            if (m_msgRecord == null) {
                return;
            }

            // The navigation app preference picks the launcher; any value not listed does nothing
            // when the button is tapped.
            switch (m_naviApp) {
                case "gmapsnavi":
                    launchMapsNavi(getQuery(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation()));
                    break;
                case "gmaps":
                    launchMaps(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation());
                    break;
                case "sygic":
                    launchSygic(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation());
                    break;
                case "navigon":
                    launchNavigon(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation());
                    break;
                default:
                    break;
            }
        });
    }

    private void prepareCallbackButton(MSGRecord msgRecord) {

        if (msgRecord.getCallbackType() == null || msgRecord.getCallbackNumber() == null) {
            m_btnCallback.setVisibility(View.GONE);
            m_callbackText.setVisibility(View.GONE);
        } else {

            String text;

            switch (msgRecord.getCallbackType()) {
                case "EXT":
                case "GSM":
                    text = getString(R.string.detail_text_callback_external) + " " + msgRecord.getCallbackNumber();
                    m_btnCallback.setVisibility(View.VISIBLE);
                    m_callbackText.setVisibility(View.VISIBLE);
                    m_callbackText.setText(text);
                    break;
                case "INT":
                    text = getString(R.string.detail_text_callback_internal) + " " + msgRecord.getCallbackNumber();
                    m_callbackText.setText(text);
                    m_btnCallback.setVisibility(View.VISIBLE);
                    m_callbackText.setVisibility(View.VISIBLE);
                    break;
                default:
                    m_btnCallback.setVisibility(View.GONE);
                    m_callbackText.setVisibility(View.GONE);
                    break;
            }
        }

        m_btnCallback.setOnClickListener(v -> {
            L.h("Did tap on call back button for record: " + m_msgRecord);

            if (m_msgRecord == null) {
                return;
            }

            if (m_msgRecord.getCallbackType() != null && m_msgRecord.getCallbackNumber() != null) {

                // The default case comes first in the source, but Java switch matches by value, so
                // INT, EXT and GSM still reach their own branches.
                switch (m_msgRecord.getCallbackType()) {
                    default:
                        L.e("MCALL", "There is no INT or EXT Callback Type set for jobID:" + m_msgRecord.getJobId());
                        break;
                    case "INT":

                        // During an active SIP call the button hangs up, hides the camera controls
                        // and restores the callback label.
                        if (m_bActiveOngoingCall) {
                            SIPService.getInstance().hangupCall();
                            hideCameraButtons();
                            m_btnCallback.setText(R.string.detail_btn_callback);
                            m_bActiveOngoingCall = false;

                        } else {
                            // Without video playing: SIP must be available and registered. A "CB"
                            // response is logged, DetailActivity closes and the phone dialer opens
                            // prefilled with the number.
                            if (!m_videoView.isPlaying()) {
                                SIPService sipService = SIPService.getInstance();
                                if (sipService == null || !sipService.isSIPAvailable()) {
                                    Toast.makeText(getActivity(), R.string.sip_disabled, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                if (!sipService.isRegistered()) {
                                    Toast.makeText(getActivity(), R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                MSGResponse msgResponse = new MSGResponse();
                                msgResponse.RESPONSE_MSG = getString(R.string.sip_dialed) + " " + m_msgRecord.getCallbackNumber();
                                msgResponse.RESPONSE_STATUS = 2;
                                msgResponse.RESPONSE_TIME = System.currentTimeMillis();
                                msgResponse.RESPONSE_STATUS_TYPE = "CB";
                                msgResponse.DELIVERED = true;

                                m_msgRecord.addResponseMSG(msgResponse);
                                m_application.saveFiles();

                                // close view
                                if (m_DetailActivity != null) {
                                    m_DetailActivity.finish();
                                }

                                try {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    Uri uri = Uri.parse("tel:" + m_msgRecord.getCallbackNumber());
                                    intent.setData(uri);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    L.e("Could not launch call for number " + m_msgRecord.getCallbackNumber());
                                }
                                break;
                            }
                            // While watching video, the call goes through SIP without leaving the
                            // screen, and the camera control buttons are shown so digits can be
                            // sent during the call.
                            L.d("MCALL", "Watching video view, make call without leaving");

                            SIPService sipService = SIPService.getInstance();
                            if (sipService == null) {
                                Toast.makeText(getActivity(), R.string.sip_disabled, Toast.LENGTH_LONG).show();
                                return;
                            }
                            if (!sipService.isRegistered()) {
                                Toast.makeText(getActivity(), R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                                return;
                            }

                            sipService.dialNumber(m_msgRecord.getCallbackNumber());
                            showCameraButtons();
                            m_btnCallback.setText(R.string.sip_hangup);
                            m_bActiveOngoingCall = true;
                        }
                        break;
                    case "EXT":
                    case "GSM":
                        // EXT and GSM numbers go to Utils.GSMCall with the hosting DetailActivity,
                        // which is null when the fragment is embedded elsewhere.
                        if (Utils.GSMCall(m_msgRecord.getCallbackNumber(), m_DetailActivity)) {
                            L.i("MCALL", getResources().getString(R.string.sip_calling) + ": " + m_msgRecord.getCallbackNumber());
                        }
                        break;
                }
            } else {
                L.e("MCALL", "Could not make call because callbacktype: " + m_msgRecord.getCallbackType() + " callbacknumber: " + m_msgRecord.getCallbackNumber());
            }
        });
    }

    private void launchSygic(String latitude, String longitude, String location) {

        try {
            String uri;
            if (latitude.length() != 0 && longitude.length() != 0) {
                uri = "http://com.sygic.aura/coordinate|" + longitude + "|" + latitude + "|drive";
            } else {
                uri = "http://com.sygic.aura/address||||" + location + "||drive";
            }
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "Please install Sygic Navigation", Toast.LENGTH_LONG).show();
        }
    }

    private String getQuery(String latitude, String longitude, String location) {

        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            return latitude + "," + longitude;
        } else {
            return location;
        }
    }

    private void launchMaps(String latitude, String longitude, String location) {

        L.i("Starting navigation for " + latitude + ", " + longitude + " (address " + location + ")");

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude));
        intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        startActivity(intent);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnableCode = () -> {
            try {
                String query = getQuery(latitude, longitude, location);
                Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query));
                intent1.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                startActivity(intent1);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getActivity(), "Please install Google Maps", Toast.LENGTH_LONG).show();
            }
        };

        // open the query again after short delays
        handler.postDelayed(runnableCode, 300);
        handler.postDelayed(runnableCode, 1000);
    }

    private void launchMapsNavi(String query) {
        // Starts turn-by-turn navigation to the query in a new task and shows a toast if no app
        // handles the intent.
        try {
            Uri navigationUri = Uri.parse("google.navigation:q=" + query);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, navigationUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "Please install Google Maps Navigation", Toast.LENGTH_LONG).show();
        }
    }

    private void launchNavigon(String latitude, String longitude, String location) {

        try {
            Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");

            boolean validAddress = false;
            if (location != null && location.length() != 0) {
                validAddress = true;
            }

            boolean validCoordinate = true;

            float lat = Float.NaN;
            float lon = Float.NaN;

            if (latitude == null || longitude == null || latitude.length() == 0 || longitude.length() == 0) {
                validCoordinate = false;
            } else {
                try {
                    lat = Float.parseFloat(latitude);
                    lon = Float.parseFloat(longitude);
                } catch (NumberFormatException e) {
                    validCoordinate = false;
                }
            }

            if (validCoordinate) {
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
            }
            if (validAddress) {
                intent.putExtra("free_text_address", location);
            }
            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "Please install Navigon Application", Toast.LENGTH_LONG).show();

            // Backup and open in google maps.
            launchMaps(latitude, longitude, location);
        }
    }

    // ============================================================================
    // Multiple attachments support
    // ============================================================================

    private void prepareMultipleImagesLayout() {
        // Shows the switcher and wires its left and right buttons to step the index with
        // wrap-around. It needs the fragment's view, so it bails out if that does not exist yet.
        L.d("Prepare multiple attachments layout for " + m_msgRecord);
        View v = getView();
        if (v == null) {
            L.e("Can not prepare multiple attachments layout: View not yet created");
            return;
        }

        m_imgSwitcherLayout.setVisibility(View.VISIBLE);
        // setting click listener for left btn
        ((Button) v.findViewById(R.id.butImgSwitchleft)).setOnClickListener(v1 -> {
            L.i("Load previous image");
            m_displayedAttachmentIndex = checkbounds(m_displayedAttachmentIndex - 1);
            onAttachmentIndexChanged();
        });
        // setting click listener for right btn
        ((Button) v.findViewById(R.id.butImgSwitchright)).setOnClickListener(v12 -> {
            m_displayedAttachmentIndex = checkbounds(m_displayedAttachmentIndex + 1);
            onAttachmentIndexChanged();
        });
        setIndexText();
        L.d("Prepare multiple attachments layout done");
    }

    private void setIndexText() {
        // Shows the index one-based. Because + is evaluated left to right, index 0 of 3
        // attachments renders as "1 / 3", not "01 / 3".
        String txt = m_displayedAttachmentIndex + 1 + " / " + getAttachments().size();
        m_tvPictureIndex.setText(txt);
        L.d("MCALL", "Set index text: " + txt);
    }

    private int checkbounds(int position) {
        // Handles steps of one only. With 3 attachments, -1 wraps to 2 and 3 wraps to 0.
        if (position < 0) {
            return getAttachments().size() - 1;
        } else {
            return position == getAttachments().size() ? 0 : position;
        }
    }

    private void onAttachmentIndexChanged() {
        // A playing video is stopped before switching, so it does not keep playing behind an
        // image.
        L.d("MCALL", "Update image on imageview " + m_displayedAttachmentIndex);
        if (m_videoView != null && m_videoView.isPlaying()) {
            L.d("MCALL", "Stop playing video");
            m_videoView.stopPlayback();
        }
        setIndexText();
        updateCurrentAttachmentView();
    }

    private void showPlaceholderImage() {

        attachmentViewHasAttachmentFile = false;
        m_attachmentView.setImageResource(R.drawable.loading_placeholder);
        m_attachmentLoadingIndicator.setVisibility(View.VISIBLE);
    }

    private void showLoadingFailedImage() {

        attachmentViewHasAttachmentFile = false;
        m_attachmentView.setImageResource(R.drawable.loading_failed);
        m_attachmentLoadingIndicator.setVisibility(View.GONE);

    }

    private void requestAttachment(Attachment attachment) {

        L.d("DetailFragment: Request attachment " + attachment.fileId);

        m_broadcastReceiver.setDetailFragment(this);

        AttachmentsOwner.AttachmentRequest request = NApplication.CONTEXT.getAttachmentsOwner().request(attachment, m_bUseCache);

        if (request.didGiveUpLoading()) {
            showLoadingFailedImage();
        }
    }

    private void setAttachmentPic(String imagePath) {

        L.i("Setting attachment view: " + imagePath);

        m_attachmentView.setImageURI(null);
        attachmentViewHasAttachmentFile = true;

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            L.w("No activity, aborting.");
            return;
        }

        final int targetW = ViewUtils.getImageWidth(activity, 0);

        new Thread(() -> {

            L.i("Scaling to " + targetW);

            final Bitmap bmp = ViewUtils.loadBitmapScaled(imagePath, targetW);

            if (bmp == null) {
                L.w("Did NOT receive scaled picture! BUG?");
                return;
            }


            L.i("Scaled! Assigning now bmp with height " + bmp.getHeight());


            Activity activity1 = getActivity();

            if (activity1 == null) {
                L.w("MCALL", "No activity, aborting.");
                return;
            }


            activity1.runOnUiThread(() -> {
                m_attachmentView.setImageBitmap(bmp);
                m_attachmentLoadingIndicator.setVisibility(View.GONE);
            });

            L.i("MCALL", "Picture scaled and assigned");

        }, "ImageSetting " + imagePath).start();
    }

    @Override
    public void onAttachmentStatusChanged(String attachmentID) {

        final Attachment currentAttachment = getCurrentAttachmentToShow();

        if (currentAttachment == null) {
            L.d("Not showing any attachment, ignoring update to " + attachmentID);
            return;
        }

        if (!attachmentID.equals(currentAttachment.fileId)) {
            L.d("Ignoring update to fileID " + attachmentID + ": Not for the attachment currently shown " + currentAttachment.fileId);
            return;
        }

        L.i("Attachment status changed for currently shown picture " + attachmentID + ". Updating!");
        updateCurrentAttachmentView();
    }

    private void updateCurrentAttachmentView() {

        final Attachment attachment = getCurrentAttachmentToShow();

        L.i("Updating view for for attachment: " + attachment);

        if (attachment == null) {
            m_attachmentLayout.setVisibility(View.GONE);
            return;
        }

        final AttachmentsOwner.AttachmentRequest request = NApplication.CONTEXT.getAttachmentsOwner().request(attachment, m_bUseCache);

        m_downloadProgress.setVisibility(View.GONE);
        m_videoView.setVisibility(attachment.type == 105 ? View.VISIBLE : View.GONE);
        m_attachmentView.setVisibility(attachment.type == 105 ? View.GONE : View.VISIBLE);
        // The spinner is left alone for images because setAttachmentPic and showPlaceholderImage
        // manage it themselves.
        if (attachment.type != 102) {
            m_attachmentLoadingIndicator.setVisibility(View.GONE);
        }

        switch (attachment.type) {

            case 106:
                processPDFAttachment(attachment);
                break;
            case 102:
                if (attachment.localFileData != null) {
                    setAttachmentPic(attachment.localFileData);
                } else if (request.didGiveUpLoading()) {
                    showLoadingFailedImage();
                } else {
                    showPlaceholderImage();
                }
                break;
            case 105:
                if (attachment.link != null) {
                    startPlayingUri(attachment.link);
                    m_videoView.setOnTouchListener(null);
                }
                break;
            case 103:
                processAudioAttachment(attachment);
                break;
        }
    }

    void processPDFAttachment(final Attachment attachment) {

        m_attachmentLoadingIndicator.setVisibility(View.GONE);

        if (attachment.localFileData == null) {
            L.e("No local PDF file data available. Not showing pdf.");
            return;
        }

        m_attachmentView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pdf, null));
        m_attachmentView.setOnClickListener(v -> {

            File file = new File(attachment.localFileData);

            L.h("Path to local pdf file: " + attachment);
            L.h("File: " + file.exists() + ", " + file.lastModified() + ", " + file.length());

            final Uri uri = FileProvider.getUriForFile(requireContext(), "at.newvoice.mobicall.fileprovider", file);
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
        });
    }

    private void processAudioAttachment(final Attachment attachment) {
        // Releases any earlier player before creating a new one and prepares it synchronously from
        // the local file. Preparation errors are only printed, and playback starts now only if the
        // page is visible.
        m_attachmentLoadingIndicator.setVisibility(View.GONE);

        m_attachmentView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.audio, null));
        attachmentViewHasAttachmentFile = true;
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
        }
        mAudioPlayer = new MediaPlayer();
        try {
            mAudioPlayer.setDataSource(attachment.localFileData);
            mAudioPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        L.d("Process audio attachment " + attachment.localFileData + " visible: " + mVisible);
        if (mVisible)
            startPlayingAudio();
    }

    private void startPlayingAudio() {
        // Does nothing until processAudioAttachment has created a player.
        if (mAudioPlayer != null)
            mAudioPlayer.start();
    }

    /**
     * Shows the download progress bar
     *
     * @param progress the maximum value of the bar
     */
    public void showStatusBar(int progress) {
        L.d("MCALL", "Show status bar " + progress);
        // Does nothing once a non-NVR picture sequence has cleared m_bShowStatusBar.
        if (m_bShowStatusBar) {

            m_downloadProgress.setVisibility(View.VISIBLE);
            m_downloadProgress.setMax(progress);

        }
    }

    /**
     * Updates the progress of the download progress bar
     *
     * @param progress int, should be between 0 and the maximum of the bar
     */
    public void updateStatusBar(int progress) {
        L.d("MCALL", "Update status bar " + progress);
        if (m_bShowStatusBar && m_downloadProgress != null) {
            m_downloadProgress.setProgress(progress);
        }
    }

    private void showBrowserButton() {

        if (m_msgRecord == null) {
            L.e("Not showing browser button: msgRecord missing");
            return;
        }
        View v = getView();
        if (v == null) {
            return;
        }

        final Button browserButton = v.findViewById(R.id.detail_browser_btn);

        browserButton.setOnClickListener(v1 -> {

            if (m_msgRecord != null) {
                openFirefox(m_msgRecord.getCameraLink());
            }
        });
        m_attachmentLayout.setVisibility(View.VISIBLE);
        browserButton.setVisibility(View.VISIBLE);

    }

    private void startPlayingUri(String uri) {

        m_downloadProgress.setVisibility(View.GONE);

        final View bufferingIndicator = getView().findViewById(R.id.buffering_indicator);

        L.d("Start playing URI: " + uri);

        m_attachmentLayout.setVisibility(View.VISIBLE);

        RelativeLayout mInternalLl = getActivity().findViewById(R.id.attachment_video_internal_layout);
        mInternalLl.setVisibility(View.VISIBLE);

        setVideoSize();
        m_videoView.setVideoURI(Uri.parse(uri));
        m_videoView.requestFocus();

        m_videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                L.d("MCALL", "videoview onError What=" + what + " extra=" + extra);
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        L.d(this.getClass().getName(), "MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        L.d(this.getClass().getName(), "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        L.d(this.getClass().getName(), "MEDIA_ERROR_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        L.d(this.getClass().getName(), "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                        break;
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        L.d(this.getClass().getName(), "MEDIA_INFO_BAD_INTERLEAVING");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        L.d(this.getClass().getName(), "MEDIA_INFO_BUFFERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        L.d(this.getClass().getName(), "MEDIA_INFO_BUFFERING_END");
                        break;
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        L.d(this.getClass().getName(), "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        L.d(this.getClass().getName(), "MEDIA_INFO_NOT_SEEKABLE");
                        break;
                    default:
                        L.d(this.getClass().getName(), "Unknown Error:" + what);
                        break;
                }
                // Returning false reports the error as not handled by this listener; the switch
                // above only logs which code arrived.
                return false;
            }
        });

        m_videoView.setOnCompletionListener(mp -> {
            L.d("MCALL", "Finished to play video");
            Toast.makeText(DetailFragment.this.getActivity(), R.string.video_has_finished, Toast.LENGTH_LONG).show();
            // When playback ends while fullscreen, the normal layout is restored.
            if (m_bFullScreen) {
                inlineVideo();
            }
        });

        m_videoView.setOnPreparedListener(mp -> {

            mp.setOnInfoListener((mediaPlayer, what, extra) -> {
                L.d("MCALL", "videoview onInfo What=" + what + " extra=" + extra);
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        L.d("MCALL", "Media buffering started");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        L.d("MCALL", "Media buffering ended");
                        break;
                }
                return false;
            });

            mp.setOnBufferingUpdateListener((mediaPlayer, percent) -> L.d("MCALL", "Buffering update: " + percent + "%"));

            mp.setOnVideoSizeChangedListener((mediaPlayer, width, height, sar_num, sar_den) -> {
                L.d("MCALL", "onVideoSizeChanged = " + width + " x " + height);
                bufferingIndicator.setVisibility(View.GONE);

                // Ratios are compared with a small tolerance, and zero sizes are ignored. For
                // example, 1280x720 gives about 1.778, which differs from the initial 1 and
                // triggers a resize.
                if (width > 0 && height > 0) {
                    float new_aspectRatio = (float) width / (float) height;
                    if (Math.abs(new_aspectRatio - m_VideoRatio) >= 0.0000001) {
                        m_VideoRatio = new_aspectRatio;
                        setVideoSize();
                    }
                }
            });
        });

        // Tapping toggles fullscreen only inside DetailActivity, because the toggle relies on the
        // activity's goFullScreen.
        if (m_DetailActivity != null) {
            m_videoView.setOnTouchListener((v, event) -> {
                if (m_bFullScreen) {
                    inlineVideo();
                } else {
                    videoFullScreen(getResources().getConfiguration().orientation);
                }
                return false;
            });
        }
        m_videoView.setMediaBufferingIndicator(bufferingIndicator);
        m_videoView.start();
    }

    private void hideCameraButtons() {
        // Hides the seven camera control buttons once a call ends.
        View v = getView();
        if (v == null) {
            return;
        }

        v.findViewById(R.id.detail_btn_up).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_down).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_left).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_right).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_zoom_in).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_zoom_out).setVisibility(View.GONE);
        v.findViewById(R.id.detail_btn_open_door).setVisibility(View.GONE);
    }

    private void showCameraButtons() {

        if (getView() == null) {
            return;
        }

        final Button up = getView().findViewById(R.id.detail_btn_up),
                down = getView().findViewById(R.id.detail_btn_down),
                left = getView().findViewById(R.id.detail_btn_left),
                right = getView().findViewById(R.id.detail_btn_right),
                zoomIn = getView().findViewById(R.id.detail_btn_zoom_in),
                zoomOut = getView().findViewById(R.id.detail_btn_zoom_out),
                openDoor = getView().findViewById(R.id.detail_btn_open_door);

        up.setOnClickListener(v -> {
            L.d("MCALL", "Move the camera up");
            SIPService.getInstance().sendDTMFString("2");
        });

        down.setOnClickListener(v -> {
            L.d("MCALL", "Move the camera down");
            SIPService.getInstance().sendDTMFString("8");
        });

        left.setOnClickListener(v -> {
            L.d("MCALL", "Move the camera left");
            SIPService.getInstance().sendDTMFString("4");
        });

        right.setOnClickListener(v -> {
            L.d("MCALL", "Move the camera right");
            SIPService.getInstance().sendDTMFString("6");
        });

        zoomIn.setOnClickListener(v -> {
            L.d("MCALL", "Zoom in the camera");
            SIPService.getInstance().sendDTMFString("3");
        });

        zoomOut.setOnClickListener(v -> {
            L.d("MCALL", "Zoom out the camera");
            SIPService.getInstance().sendDTMFString("1");
        });

        openDoor.setOnClickListener(v -> {
            L.d("MCALL", "Open Door");
            SIPService.getInstance().sendDTMFString("##");
        });

        up.setVisibility(View.VISIBLE);
        down.setVisibility(View.VISIBLE);
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        zoomIn.setVisibility(View.VISIBLE);
        zoomOut.setVisibility(View.VISIBLE);
        openDoor.setVisibility(View.VISIBLE);
    }

    private void inlineVideo() {
        // Makes the header, buttons, responses, image and titles visible again and tells
        // DetailActivity to leave fullscreen.
        m_bFullScreen = false;
        m_lInfoHeader.setVisibility(View.VISIBLE);
        m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
        m_responseLayout.setVisibility(View.VISIBLE);

        m_attachmentView.setVisibility(View.VISIBLE);

        View view = getView();
        if (view != null) {
            TextView tv = view.findViewById(R.id.attachment_title_tv);
            LinearLayout responses = view.findViewById(R.id.details_response_title_layout);
            tv.setVisibility(View.VISIBLE);
            responses.setVisibility(View.VISIBLE);
        }

        // inform the activity that fullscreen is off now
        if (m_DetailActivity != null) {
            m_DetailActivity.goFullScreen(false);
        }
    }

    private void videoFullScreen(int orientation) {
        // Hides everything but the video and removes the container's margins and padding. Portrait
        // keeps the header and sizes the video to screen width divided by the ratio; for example,
        // 1080 / (16/9) gives 607. Landscape uses full screen height and height times the ratio as
        // width.
        m_bFullScreen = true;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            m_lInfoHeader.setVisibility(View.VISIBLE);
        } else {
            m_lInfoHeader.setVisibility(View.GONE);
        }

        m_lBottomButtonsLayout.setVisibility(View.GONE);
        m_responseLayout.setVisibility(View.GONE);
        m_attachmentView.setVisibility(View.GONE);

        // remove margin in attachmentlayout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        m_attachmentLayout.setLayoutParams(params);

        // hide titles
        View v = getView();

        TextView tv = v.findViewById(R.id.attachment_title_tv);
        LinearLayout ll = v.findViewById(R.id.details_response_title_layout);
        tv.setVisibility(View.GONE);
        ll.setVisibility(View.GONE);

        ll = getActivity().findViewById(R.id.attachment_internal_container);
        ll.setBackground(null);
        ll.setPadding(0, 0, 0,
                0);
        LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) ll.getLayoutParams();
        llparams.topMargin = 0;
        // This child LinearLayout needs to be toggled to set the top & left margin to 0dp
        // (or as per your need) relative to attachmentLayout so that the VideoView can display
        // in left edge
        llparams.leftMargin = 0;
        llparams.rightMargin = 0;
        llparams.width = displayMetrics.widthPixels;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llparams.height = displayMetrics.heightPixels;
        } else {
            llparams.height = m_videoView.getHeight();
        }
        ll.setLayoutParams(llparams);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ll.setBackgroundColor(Color.TRANSPARENT);
        } else {
            ll.setBackgroundColor(Color.BLACK);
        }

        // Video properties
        try {

            // A non-positive ratio skips the video sizing, and because this returns from the
            // method it also skips the goFullScreen notification.
            if (m_VideoRatio <= 0) {
                return;
            }

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) m_videoView.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                rlp.width = displayMetrics.widthPixels;
                rlp.height = (int) (rlp.width / m_VideoRatio);
                L.d("MCALL", "Aspect ratio (" + m_VideoRatio + ") videoview portrait = " + rlp.width + "x" + rlp.height);

            } else {
                rlp.height = displayMetrics.heightPixels;
                rlp.width = (int) (rlp.height * m_VideoRatio);
                L.d("MCALL", "Aspect ratio (" + m_VideoRatio + ") videoview landscape = " + rlp.width + "x" + rlp.height);
            }
            rlp.leftMargin = 0;
            rlp.topMargin = 0;
            m_videoView.setLayoutParams(rlp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (m_DetailActivity != null) {
            m_DetailActivity.goFullScreen(true);
        }
    }

    private void setVideoSize() {
        // Inside DetailActivity the container height is the display width divided by the ratio;
        // elsewhere half of that width is used. With width 1080 the helper returns 1120, so ratio
        // 1 gives 1120, or 560 when embedded.
        LinearLayout mInternalLl = getActivity().findViewById(R.id.attachment_internal_container);
        ViewGroup.LayoutParams params = mInternalLl.getLayoutParams();
        if (m_DetailActivity != null) {
            params.height = (int) (getVideoDisplayWidth(getActivity()) / m_VideoRatio);
        } else {
            params.height = (int) ((getVideoDisplayWidth(getActivity()) / 2) / m_VideoRatio);
        }
        mInternalLl.setLayoutParams(params);
    }

    private void openFirefox(String video) {

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        ComponentName cn = new ComponentName("org.mozilla.firefox",
                "org.mozilla.firefox.App");
        intent.setComponent(cn);
        intent.setAction("org.mozilla.gecko.BOOKMARK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("args", "--url=" + video);
        intent.setData(Uri.parse(video));

        startActivity(intent);
    }

    public void stopPlayers() {
        // Video is stopped and must be set up again to replay, while audio is only paused so a
        // later start resumes at the same position.
        if (m_videoView != null && m_videoView.isPlaying()) {
            L.d("MCALL", "Stop playing video");
            m_videoView.stopPlayback();
        }

        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Ends the sequence loop and the players, then releases the audio player so its resources
        // are freed with the fragment.
        L.d("DetailFragment (onDestroy) - " + m_msgRecord);
        stopLoadingPictures();
        stopPlayers();
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only a playing video needs re-layout: fullscreen is recomputed for the new orientation,
        // and inline playback just resizes the container.
        super.onConfigurationChanged(newConfig);
        if (m_videoView != null && m_videoView.isPlaying()) {
            if (m_bFullScreen) {
                videoFullScreen(newConfig.orientation);
            } else {
                setVideoSize();
            }
        }
    }

    private Vector<Attachment> getAttachments() {
        // Never returns null; a missing record or attachment list yields an empty vector, so
        // callers can test size directly.
        if (m_msgRecord == null || m_msgRecord.getAttachments() == null) {
            return new Vector<>();
        } else {
            return m_msgRecord.getAttachments();
        }
    }

    private Attachment getCurrentAttachmentToShow() {
        // Returns null when the index is outside the list, including when there are no attachments
        // at all.
        Vector<Attachment> attachments = getAttachments();
        if (m_displayedAttachmentIndex >= 0 && m_displayedAttachmentIndex < attachments.size()) {
            return attachments.get(m_displayedAttachmentIndex);
        } else {
            return null;
        }
    }

    public synchronized void stopLoadingPictures() {
        // Clears the global camera-sequence flag and the loop flag under this object's lock. The
        // loop notices at its next check, which can be up to one interval later.
        NApplication.DO_CAMSEQ = false;
        m_keepLoadingSequencePictures = false;
    }

    private synchronized boolean canLoadPicture() {
        // Synchronized with stopLoadingPictures so the background loop reads the latest value.
        return m_keepLoadingSequencePictures;
    }

    public void init() {

        if (m_msgRecord != null) {
            updateDetail(m_msgRecord);
        }
    }

    private void doColoringForHBA() {

        m_lBottomButtonsLayout.setBackgroundColor(ContextCompat.getColor(m_application, R.color.Mobi_Header_OpenTasks_HBA));
        m_btnNavigation.setTextColor(Color.BLACK);
        m_btnCallback.setTextColor(Color.BLACK);
        m_btnCloseNegative.setTextColor(Color.BLACK);
        m_btnClosePositive.setTextColor(Color.BLACK);
        m_btnNO.setTextColor(Color.BLACK);
        m_btnOK.setTextColor(Color.BLACK);
        m_btnRemark.setTextColor(Color.BLACK);
        m_btnSuspend.setTextColor(Color.BLACK);
    }

    public static void setPictureFileUri(Uri uri) {
        // Static, so it changes the pending comment picture shared by every instance.
        m_lastAttachmentImageFile = uri;
    }

    @Override
    public void onNewRecord(MSGRecord record) {
    }

    // ############
    // ## STATIC ##
    // ############

    static int getVideoDisplayWidth(Activity activity) {
        // Adds 40 pixels to the display width; a 1080 px display gives 1120.
        return activity.getWindowManager().getDefaultDisplay().getWidth() + 40;
    }
}
