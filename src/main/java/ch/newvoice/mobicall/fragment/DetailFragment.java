/*
 * Shows one message record in full and lets the user answer it. updateDetail draws the title, the
 * message text or the open-task property list, the status, the response history, the attachments,
 * and the navigation, callback and answer buttons. Each answer button appends an MSGResponse to
 * the record, saves it with saveFiles, and queues it through sendMessage to MobiService. The
 * record and the registered NReceiver call back in from other threads; those callbacks repost to
 * the UI thread before touching views. Call setRecord before the view exists, or call updateDetail
 * once it does, and call setMobiService before any answer can be sent.
 */
package ch.newvoice.mobicall.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobicall.CallActivity;
import at.newvoice.mobicall.DetailActivity;
import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.OrientedActivity;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.RecordsActivity;
import at.newvoice.mobicall.WebViewActivity;
import at.newvoice.mobicall.adapter.OpenTaskPropertiesAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.LaunchDialog;
import at.newvoice.mobicall.dialogs.RemarkAlertDialog;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGRecord.Attachment;
import at.newvoice.mobicall.records.MSGRecord.RecordAction;
import at.newvoice.mobicall.records.MSGRecordInterface;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.records.MSGSendTask;
import at.newvoice.mobicall.records.OpenTaskHistoryModel;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Implements MSGRecordInterface so the record can report added responses, status changes and
 * received attachments. setRecord and updateDetail register this fragment as the record's
 * listener.
 */
public class DetailFragment extends Fragment implements MSGRecordInterface {
  /**
   * Message codes posted to m_taskRemarkHandler once a task comment sent through
   * ConnectionManager.sendTask finishes; handleMessage reacts to them.
   */
  public static final int TASK_SENT = 2001;
  public static final int TASK_FAILED = 2002;
  private Button m_btnNO;
  private Button m_btnOK;
  private Button m_btnRemark;
  private Button m_btnSuspend;
  private Button m_btnCloseNegative;
  private Button m_btnClosePositive;
  private Button m_btnCallback;
  private Button m_btnNavigation;
  private Button m_BrowserButton;
  private TextView m_msg;
  private TextView m_title;
  private TextView m_date;
  private TextView m_lastStatusText;
  private TextView m_navigationText;
  private TextView m_callbackText;
  private TextView m_tvServerName;
  private LinearLayout m_responseLayout;
  private LinearLayout m_lInfoHeader;
  private ImageView m_attachmentImage;
  private ProgressBar m_downloadProgress;
  private RelativeLayout m_mainView = null;
  /**
   * Non-null only when the host activity is a DetailActivity. Several answer flows finish the host
   * in that case and refresh in place otherwise, and video full-screen toggling is enabled only in
   * that case.
   */
  private DetailActivity m_DetailActivity = null;
  private MobiService m_mobiService = null;
  private NApplication m_application;
  private MSGRecord m_msgRecord;
  private LaunchDialog m_ltd;
  private SharedPreferences m_sharedPreferences;
  /**
   * Registered in onResume and unregistered in onPause. requestPicture hands this fragment to it
   * so that download events can reach receivedAttachment and the status-bar methods.
   */
  private NReceiver m_broadcastReceiver = new NReceiver();
  private Vector<Attachment> m_Attachments;
  private String m_serverAddress;
  private String m_serverPort;
  private String m_clientID;
  private String m_sNaviApp;
  private LinearLayout m_lBottomButtonsLayout;
  /**
   * Index into m_Attachments of the attachment on screen. The left and right switcher buttons move
   * it through checkbounds, and the picture click handler uses it to pick the picture to enlarge.
   */
  private int m_iImageDisplayed = 0;
  /**
   * Controls whether a click on the attachment image opens the enlarged view. setAttachmentPic and
   * processAudioAttachment set it, and noImage clears it.
   */
  private boolean m_bHasPicture;
  /**
   * Switches the INT callback button between dialing and hanging up while a call is placed over a
   * playing video.
   */
  private boolean m_bActiveOngoingCall = false;
  private LinearLayout m_attachmentLayout;
  /**
   * The picture-sequence loop thread, if one is running. The loop sets this back to null when it
   * ends, so prepareAttachments never starts a second loop while one is alive.
   */
  private Thread m_loadAttachmentThread;
  /**
   * True while one picture request is waiting for its answer. Other file ids queue in
   * m_AttachmentRequests until receivedAttachment sends the next one.
   */
  private boolean m_bWaitingForAttachment = false;
  private ArrayList<String> m_AttachmentRequests = new ArrayList<String>();
  /**
   * Sent with each picture request as the cached flag. It is turned off for record type 3 and for
   * picture sequences.
   */
  private boolean m_bUseCache = true;
  /**
   * Allows the download progress bar to show. The non-NVR sequence loop clears it so repeated
   * frame downloads do not keep flashing the bar.
   */
  private boolean m_bShowStatusBar = true;
  private VideoView m_VideoView;
  private LinearLayout mEscalationLN;
  private TextView mEscalationTV;
  private RelativeLayout m_imgSwitcherLayout;
  private TextView m_tvPictureIndex;
  private boolean m_bFullScreen;
  /**
   * Video width divided by height. It starts at 1.0, giving a square holder, until the player
   * reports the real size.
   */
  private float m_VideoRatio = 1.0f;
  private MediaPlayer mAudioPlayer = null;
  /**
   * Last value given to setMenuVisibility. Audio starts on its own only while this is true.
   */
  private boolean mVisible = false;
  /**
   * Non-null while a task comment sent over the older protocol waits for its result. Until
   * handleMessage clears it, the remark button will not open another comment dialog.
   */
  private ADialog m_taskLoadProcessDialog;
  private ListView mOpenTaskPropertiesListView;
  private LinearLayout mResponsesLN;
  /**
   * Guard against nested prepareAttachments calls while the attachment loop is still running.
   */
  private boolean mPreparingAttachment;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Preferences are read on every attach, so server, client id and navigation app changes show
    // up the next time the fragment attaches.
    loadPreferences();
    try {
      // The cast fails whenever the host is some other activity. The field then stays null, and
      // the null case picks the in-place behaviour elsewhere.
      m_DetailActivity = (DetailActivity) context;
    } catch (ClassCastException e) {
      Log.v("MCALL", "Running from the Recordsactivity");
    }
    if (context != null) {
      // The cast assumes that the host activity belongs to an NApplication. m_application is used
      // without null checks in most click handlers.
      m_application = (NApplication) ((Activity) context).getApplication();
    }
    if (m_application == null) {
      Log.e("MCALL", "Error getting app object in Detail fragment");
    }
  }

  public void setMobiService(MobiService mobi) {
    m_mobiService = mobi;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    m_mainView = (RelativeLayout) inflater.inflate(R.layout.detail_view, container, false);
    // Caches every view reference once. The later code uses these fields and expects them to be
    // non-null after this point.
    loadFields(m_mainView);
    return m_mainView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // A record set by setRecord before the view existed is drawn here, as soon as getView() is
    // available.
    if (m_msgRecord != null) {
      updateDetail(m_msgRecord);
    }
  }

  @Override
  public void setMenuVisibility(boolean visible) {
    super.setMenuVisibility(visible);
    mVisible = visible;

    if (mVisible) {
      startPlayingAudio();
    } else {
      stopPlayers();
    }
  }

  @Override
  public void onPause() {
    // Saves the records before the fragment goes to the background, so responses added while it
    // was shown are stored.
    m_application.saveFiles();
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // The empty catch absorbs that, along with any other failure.
      if (getActivity() != null && m_broadcastReceiver != null) {
        getActivity().unregisterReceiver(m_broadcastReceiver);
      }
    } catch (Exception e) {
    }
      stopPlayers();
      super.onPause();
  }

  @Override
  public void onResume() {
    try {
      // Listens for new messages, connection updates and the three attachment download events.
      // NReceiver dispatches them.
      IntentFilter filter = new IntentFilter("at.newvoice.mobicall.NEW_MESSGE");
      filter.addAction("at.newvoice.mobicall.CONNECTION_UPDATE");
      filter.addAction("NV_ATTACHMENT_RECEIVED");
      filter.addAction("NV_START_DOWNLOAD");
      filter.addAction("NV_UPDATE_DOWNLOAD");
      if (getActivity() != null && m_broadcastReceiver != null) {
        getActivity().registerReceiver(m_broadcastReceiver, filter);
      }
    } catch (Exception e) {
    }
    super.onResume();
  }

  /**
   * Only stores the record and subscribes to its callbacks, so it is safe to call before
   * onCreateView. onViewCreated draws the record later.
   */
  public void setRecord(MSGRecord msgRecord) {
    m_msgRecord = msgRecord;
    m_msgRecord.setMSGRecordInterface(this);
  }

  public void setVisibility(int visibility) {
    // Needs onCreateView to have run; m_mainView is null before that.
    m_mainView.setVisibility(visibility);
  }

  private void loadFields(View mainView) {
    m_msg = (TextView) mainView.findViewById(R.id.details_message);
    m_date = (TextView) mainView.findViewById(R.id.details_date);
    m_tvServerName = (TextView) mainView.findViewById(R.id.details_servername);
    m_title = (TextView) mainView.findViewById(R.id.details_title);
    m_lastStatusText = (TextView) mainView.findViewById(R.id.details_message_last_status);
    m_attachmentImage = (ImageView) mainView.findViewById(R.id.details_attachment_image);
    m_responseLayout = (LinearLayout) mainView.findViewById(R.id.details_response_layout);
    m_navigationText = (TextView) mainView.findViewById(R.id.detail_location_text);
    m_btnNavigation = (Button) mainView.findViewById(R.id.detail_location_btn);
    m_imgSwitcherLayout = (RelativeLayout) mainView.findViewById(R.id.imgSwitcherLayout);
    m_tvPictureIndex = (TextView) mainView.findViewById(R.id.pictureIndex);
    m_attachmentLayout = (LinearLayout) mainView.findViewById(R.id.details_attachment_layout);
    m_btnOK = (Button) mainView.findViewById(R.id.detail_btn_accept);
    m_btnNO = (Button) mainView.findViewById(R.id.detail_btn_reject);
    m_btnRemark = (Button) mainView.findViewById(R.id.detail_btn_other);
    m_btnSuspend = (Button) mainView.findViewById(R.id.detail_btn_suspend);
    m_btnClosePositive = (Button) mainView.findViewById(R.id.detail_btn_close_posetive);
    m_btnCloseNegative = (Button) mainView.findViewById(R.id.detail_btn_close_negative);
    m_btnCallback = (Button) mainView.findViewById(R.id.detail_callback_btn);
    m_callbackText = (TextView) mainView.findViewById(R.id.detail_callback_text);
    m_downloadProgress = (ProgressBar) mainView.findViewById(R.id.details_download_progress);
    m_lInfoHeader = (LinearLayout) mainView.findViewById(R.id.detail_info_header);
    m_lBottomButtonsLayout = (LinearLayout) mainView.findViewById(R.id.layout_buttons);
    m_VideoView = (VideoView) mainView.findViewById(R.id.details_attachment_video);
    mEscalationLN = (LinearLayout) mainView.findViewById(R.id.details_escalation_ln);
    mEscalationTV = (TextView) mainView.findViewById(R.id.details_escalation_tv);
    mOpenTaskPropertiesListView = (ListView) mainView.findViewById(R.id.open_task_properties_list);
    mResponsesLN = (LinearLayout) mainView.findViewById(R.id.details_response_title_layout);

  }

  private void loadPreferences() {
    m_sharedPreferences = NApplication.getApplicationSharedPreferences();
    m_serverAddress = m_sharedPreferences.getString("ebAlertServerHost", "");
    // Defaults apply when a key is missing: port "5521", empty host and client id, and navigation
    // key "gmaps".
    m_serverPort = m_sharedPreferences.getString("ebAlertServerPort", "5521");
    m_clientID = m_sharedPreferences.getString("ebClientID", "");
    m_sNaviApp = m_sharedPreferences.getString("settings_NaviApplication", "gmaps");
  }

  public void initValues() {
    // Resets the per-record flags before another record is shown. Clearing m_bLoadPictures and
    // DO_CAMSEQ makes a running sequence loop leave at its next check. The image, switcher and
    // attachment areas are hidden until prepareAttachments shows them again.
    m_bActiveOngoingCall = false;
    m_bUseCache = true;
    m_bHasPicture = false;
    m_bShowStatusBar = true;
    m_AttachmentRequests.clear();
    m_bWaitingForAttachment = false;
    NApplication.DO_CAMSEQ = false;
    m_bLoadPictures = false;
    m_bFullScreen = false;
    m_iImageDisplayed = 0;
    m_attachmentImage.setImageDrawable(null);
    m_imgSwitcherLayout.setVisibility(View.GONE);
    m_attachmentLayout.setVisibility(View.GONE);
  }

  public void updateDetail(MSGRecord msgRecord) {

    m_msgRecord = msgRecord;
    final int escalationVisibility = m_msgRecord.isEscalation() ? View.VISIBLE : View.GONE;
    getView().findViewById(R.id.txtEscalation).setVisibility(escalationVisibility);
    // A record with a theme name uses its own background, title and message colours. Otherwise it
    // falls back to black on white, so colours from a record shown earlier never carry over.
    if (m_msgRecord.getThemeName() != null) {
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
    // Type 5 records show the property list in place of the message text, and the header and
    // response title use the record's background colour.
    if (m_msgRecord.getType() == 5) {
      m_msg.setVisibility(View.GONE);
      mOpenTaskPropertiesListView.setVisibility(View.VISIBLE);
      m_lInfoHeader.setBackgroundColor(m_msgRecord.getBackgroundColor());
      mResponsesLN.setBackgroundColor(m_msgRecord.getBackgroundColor());
      OpenTaskPropertiesAdapter openTaskPropertiesAdapter = new OpenTaskPropertiesAdapter(m_application, m_msgRecord.getOpenTaskListProperties());
      mOpenTaskPropertiesListView.setAdapter(openTaskPropertiesAdapter);
      // The list height is set to the summed heights of its rows from calculateViewHeight, so the
      // list is as tall as all of its rows.
      ViewGroup.LayoutParams params = mOpenTaskPropertiesListView.getLayoutParams();
      params.height = calculateViewHeight(mOpenTaskPropertiesListView);
      mOpenTaskPropertiesListView.setLayoutParams(params);
      mOpenTaskPropertiesListView.requestLayout();
    } else {
      m_msg.setText(m_msgRecord.getMessage());
      mOpenTaskPropertiesListView.setVisibility(View.GONE);
    }

    if (m_msgRecord.getServerName() != null && !m_msgRecord.getServerName().isEmpty()) {
      m_tvServerName.setVisibility(View.VISIBLE);
      m_tvServerName.setText(m_msgRecord.getServerName());
    } else {
      m_tvServerName.setVisibility(View.GONE);
    }
    // The listener reads m_iImageDisplayed when it is clicked, not when it is set, so it follows
    // the switcher. processPDFAttachment replaces this listener for PDF attachments.
    m_attachmentImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Log.d("MCALL","Clicked on the picture, has picture: "+m_bHasPicture);
        if (m_bHasPicture) {
          enlargePicture(m_Attachments.get(m_iImageDisplayed).picture);
        }
      }
    });
    m_attachmentImage.setAdjustViewBounds(true);
    m_attachmentImage.setMaxWidth(Utils.getImageWidth(this.getActivity(), 0));
    // prepareButtons runs after loadResponses. The accept and reject visibility it sets is
    // therefore what remains on screen after this pass.
    loadResponses();
    parseRecordStatus();
    prepareButtons();

    // expire the record if it is no longer valid
    if (!Utils.areSpecialHBAFeaturesEnabled() && !m_msgRecord.isRecordValid() && !m_msgRecord.isTimeUP() && m_msgRecord.getRespMsgs().size() <= 1) {
      // Expiry runs only with HBA features off, for an invalid record that has not timed out and
      // holds at most one response. The local response is marked delivered and is never queued,
      // because no sendMessage follows. init redraws the record; since isTimeUP is now true, the
      // condition fails on that second pass, so it does not loop.
      MSGResponse msg = new MSGResponse();
      msg.RESPONSE_STATUS = 4; // expired
      msg.RESPONSE_TIME = System.currentTimeMillis();
      msg.DELIVERED = true;
      m_msgRecord.setUnreaded(false);
      m_msgRecord.addResponseMSG(msg);
      m_msgRecord.setTimeUP(true);
      m_msgRecord.setStatus_type("NA");
      m_application.saveFiles();
      Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
      m_application.saveFiles();
      init();
    }

    // prepareAttachments is called on every redraw. Its reentry flag and the single sequence
    // thread keep repeated calls from stacking loaders.
    prepareAttachments();
    // Type 4 records hide every answer control and the history header, and show a fixed read
    // status with the agenda icon.
    if (m_msgRecord.getType() == 4) {
      m_btnOK.setVisibility(View.GONE);
      m_btnNO.setVisibility(View.GONE);
      m_btnRemark.setVisibility(View.GONE);
      m_responseLayout.setVisibility(View.GONE);
      setStatusDrawable(R.drawable.agenda_big);
      m_lastStatusText.setText(getString(at.newvoice.mobilib.R.string.detail_last_status) + " " + getString(at.newvoice.mobilib.R.string.read));
      TextView historyTV = (TextView) getView().findViewById(R.id.header_history_layout);
      historyTV.setVisibility(View.GONE);
    }

    if (m_msgRecord.getAttachemnts().isEmpty() && m_msgRecord.getCameraLink() != null && !m_msgRecord.getCameraLink().isEmpty()) {
      if (m_msgRecord.getCameraLink().startsWith("rtsp://")) {
        startPlayingUri(m_msgRecord.getCameraLink());
      } else {
        showBrowserButton();
      }
    }

    if (msgRecord.isEscalation()) {
      mEscalationLN.setVisibility(View.VISIBLE);
      String escalation_counter = msgRecord.getEscalationCounter() + "";
      // The escalation box shows whenever the record is an escalation, but the counter text shows
      // only from 1 up. A counter of 0 hides the number and keeps the box.
      if (msgRecord.getEscalationCounter() < 1) {
        mEscalationTV.setVisibility(View.GONE);
      } else {
        mEscalationTV.setVisibility(View.VISIBLE);
        mEscalationTV.setText(escalation_counter);
      }
    } else {
      mEscalationLN.setVisibility(View.GONE);
    }

    // With HBA features on, the bottom buttons are recoloured for type 5 records while the open
    // task list is shown. Outside that list the whole button bar is hidden.
    if (Utils.areSpecialHBAFeaturesEnabled() && RecordsActivity.isShowingOpenTaskList() && m_msgRecord.getType() == 5) {
      doColoringForHBA();
    }

    if (Utils.areSpecialHBAFeaturesEnabled() && !RecordsActivity.isShowingOpenTaskList()) {
      m_lBottomButtonsLayout.setVisibility(View.GONE);
    }
  }

  private int calculateViewHeight(ListView list) {
    // Builds every row through the adapter, with no recycled view, and measures it unconstrained,
    // adding up the measured heights. For example, rows of 40, 52 and 40 px give 132 px. Each call
    // inflates every row once, so the cost grows with the size of the list.
    int totalHeight = 0;
    for (int i = 0; i < list.getCount(); i++) {
      View listItem = list.getAdapter().getView(i, null, list);
      listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      totalHeight += listItem.getMeasuredHeight();
    }
    return totalHeight;
  }

  private void parseRecordStatus() {

    // don't display status for openTasks
    if (m_msgRecord.getType() != 5) {
      m_lastStatusText.setText(getString(at.newvoice.mobilib.R.string.detail_last_status) + " " + m_msgRecord.getLastStatusAsString(getActivity()));
    } else {
      m_lastStatusText.setVisibility(View.GONE);
    }

    // The icon is drawn left of the title through setStatusDrawable. The record chooses the
    // resource using the shared preferences.
    setStatusDrawable(m_msgRecord.getStatusIconResource(m_sharedPreferences));
  }

  /**
   * Prepares the buttons depending on the confirmation type
   */
  private void prepareButtons() {

    // make all invisible
    m_btnOK.setVisibility(View.GONE);
    m_btnNO.setVisibility(View.GONE);
    m_btnRemark.setVisibility(View.GONE);
    m_btnSuspend.setVisibility(View.GONE);
    m_btnClosePositive.setVisibility(View.GONE);
    m_btnCloseNegative.setVisibility(View.GONE);

    // Each prepare call sets labels and click listeners. The visibility of the six answer buttons
    // comes only from the action loop below.
    prepareOKButton();
    prepareNOButton();
    prepareRemarkButton();
    prepareSuspendButton();
    prepareClosePositiveButton();
    prepareCloseNegativeButton();
    prepareNavigationButton();
    prepareCallbackButton();
    Log.i("DEBUG", "ST:" + m_msgRecord.getStatus_type());
    ArrayList<RecordAction> recordActions = m_msgRecord.getActions();
    // With no actions the bottom bar is hidden, but the type and confirmation-type rules after the
    // loop can still show it again.
    if (recordActions.isEmpty()) {
      m_lBottomButtonsLayout.setVisibility((View.GONE));
    } else {
      m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
      for (RecordAction recordAction : recordActions) {
        switch (recordAction) {
        // ACCEPT_TASK deliberately falls through to ACCEPT. It swaps in the running icon and then
        // shows the same OK button.
        case ACCEPT_TASK:
          m_btnOK.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.running_small, null), null, null, null);
        case ACCEPT:
          m_btnOK.setVisibility(View.VISIBLE);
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

    // This step overrides the action-based result. Type 5 always shows the bar, and other types
    // hide it for confirmation type 0 and show it for 1. Any other confirmation type keeps what
    // the action loop decided.
    if (m_msgRecord.getType() == 5) {
      m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
    } else {
      if (m_msgRecord.getConfimationType() == 0) {
        m_lBottomButtonsLayout.setVisibility(View.GONE);
      } else if (m_msgRecord.getConfimationType() == 1) {
        m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
      }
    }

  }

  private void prepareOKButton() {
    // A null menu label keeps the button text from the layout.
    if (m_msgRecord.getMenuYes() != null) {
      m_btnOK.setText(m_msgRecord.getMenuYes());
    }

    m_btnOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Stops ringing first. Without a service the connection check is skipped and the
        // confirmation is still recorded; with a disconnected service the click ends after the
        // toast.
        if (m_mobiService != null) {
          m_mobiService.stopRingandVibration();
          if (!m_mobiService.isConnectedToAnyServer()) {
            Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_SHORT).show();
            return;
          }
        }
      // An invalid record that has not timed out and holds at most two responses is expired
      // locally instead of confirmed. prepareButtons then redraws the buttons for the new state.
      if (!m_msgRecord.isRecordValid() && !m_msgRecord.isTimeUP() && m_msgRecord.getRespMsgs().size() <= 2) {
        MSGResponse msg = new MSGResponse();
        msg.RESPONSE_STATUS = 4; // expired
        msg.RESPONSE_TIME = System.currentTimeMillis();
        msg.DELIVERED = true;
        m_msgRecord.setUnreaded(false);
        m_msgRecord.addResponseMSG(msg);
        m_msgRecord.setTimeUP(true);
        m_msgRecord.setStatus_type("NA");
        m_application.saveFiles();
        Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
        prepareButtons();
      } else {
        MSGResponse msg = new MSGResponse();
        msg.RESPONSE_MSG = "";
        msg.RESPONSE_STATUS = 1; // confirm
        msg.RESPONSE_ACTOR = Utils.getCurrentPersonName();
        msg.RESPONSE_TIME = System.currentTimeMillis();
        // getLastResponse must be non-null and have a status type. A last status type of "S"
        // yields "CON", and any other value yields "O".
        msg.RESPONSE_STATUS_TYPE = m_msgRecord.getLastResponse().RESPONSE_STATUS_TYPE.equals("S") ? "CON" : "O";
        m_msgRecord.addResponseMSG(msg);
        m_msgRecord.setUnreaded(false);
        m_msgRecord.setStatus_type("O");
        m_application.saveFiles();

        // sendMessage marks and queues this new last response. updateDetail then redraws
        // everything with the confirmed state.
        sendMessage();
        updateDetail(m_msgRecord);
      }
      }
    });
  }

  private void prepareNOButton() {
    if (m_msgRecord.getMenuNo() != null) {
      m_btnNO.setText(m_msgRecord.getMenuNo());
    }

    m_btnNO.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same stop-ring and connection gate as the OK button.
        if (m_mobiService != null) {
          m_mobiService.stopRingandVibration();
          if (!m_mobiService.isConnectedToAnyServer()) {
            Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.records_menu_launchalarm_error_connect, Toast.LENGTH_SHORT).show();
            return;
          }
        }

        // Unlike the OK button, there is no limit on the response count here. Any invalid record
        // that has not timed out is expired instead of rejected.
        if (!m_msgRecord.isRecordValid() && !m_msgRecord.isTimeUP()) {
          MSGResponse msg = new MSGResponse();
          msg.RESPONSE_STATUS = 4; // expired
          msg.RESPONSE_TIME = System.currentTimeMillis();
          msg.DELIVERED = true;
          m_msgRecord.setUnreaded(false);
          m_msgRecord.addResponseMSG(msg);
          m_msgRecord.setTimeUP(true);
          m_msgRecord.setStatus_type("NA");
          m_application.saveFiles();
          Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.popup_msg_not_valid), Toast.LENGTH_LONG).show();
          prepareButtons();
        } else {
          // Records the reject locally and sends it. Inside DetailActivity the screen closes; in
          // any other host it stays open unchanged.
          MSGResponse msg = new MSGResponse();
          msg.RESPONSE_MSG = "";
          msg.RESPONSE_STATUS = 2;
          msg.RESPONSE_TIME = System.currentTimeMillis();
          msg.RESPONSE_ACTOR = Utils.getCurrentPersonName();
          msg.RESPONSE_STATUS_TYPE = "R";
          m_msgRecord.setUnreaded(false);
          m_msgRecord.setStatus_type("R");
          m_msgRecord.addResponseMSG(msg);
          m_application.saveFiles();
          sendMessage();
          if (m_DetailActivity != null) {
            m_DetailActivity.finish();
          }
        }
      }
    });
  }

  private void prepareRemarkButton() {
    m_btnRemark.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the OK and reject buttons, a remark needs a connected service; a null service is
        // treated as not connected.
        if (m_mobiService == null || !m_mobiService.isConnectedToAnyServer()) {
          Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
        } else {
          // Type 1 records get a plain remark dialog. Types 3 and 5 get the task comment dialog
          // with subject and picture, and other types get no dialog.
          if (m_msgRecord.getType() == 1) {
          final RemarkAlertDialog rad = new RemarkAlertDialog(getActivity());
          rad.setButton(getString(at.newvoice.mobilib.R.string.dialog_remark_alert_btn_remark), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              MSGResponse msg = new MSGResponse();
              // The remark is appended and sent like the other answers. Inside DetailActivity the
              // screen closes; otherwise only the response list is redrawn.
              msg.RESPONSE_MSG = rad.getRemarkMessage();
              msg.RESPONSE_STATUS = 2;
              msg.RESPONSE_TIME = System.currentTimeMillis();
              msg.RESPONSE_STATUS_TYPE = "M";
              m_msgRecord.addResponseMSG(msg);
              m_application.saveFiles();
              sendMessage();
              rad.dismiss();
              if (m_DetailActivity != null) {
                m_DetailActivity.finish();
              } else {
                loadResponses();
              }
            }
          });
          rad.setButton2(getString(at.newvoice.mobilib.R.string.dialog_remark_alert_btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              rad.dismiss();
            }
          });
          rad.show();
          } else {
            if (m_msgRecord.getType() == 3 || m_msgRecord.getType() == 5) {
              // A pending older-protocol send, shown by m_taskLoadProcessDialog being non-null,
              // blocks a new dialog; the user sees the connection toast instead.
              if (m_mobiService != null && m_mobiService.isConnectedToAnyServer() && m_taskLoadProcessDialog == null) {
                // Clears the shared picture URI so that a photo chosen for an earlier dialog is
                // not attached to this comment.
                m_lastAttachmentImageFile = null;
                m_ltd = new LaunchDialog(getActivity(), null);
                m_ltd.setTitle(getString(at.newvoice.mobilib.R.string.dialog_choose_task_comment_t));
                m_ltd.setTaskName(m_msgRecord.getTitle());
                m_ltd.setButton2(getString(android.R.string.cancel), new View.OnClickListener() {
                  @Override
                  public void onClick(View arg0) {
                    m_ltd.dismiss();
                  }
                });

                m_ltd.setButton(getString(android.R.string.ok), new View.OnClickListener() {
                  @Override
                  public void onClick(View arg0) {
                    m_ltd.dismiss();
                    // The server gets the original picture URI. The local copy below only serves
                    // the response history.
                    sendTaskComment(m_ltd.getTaskTitle(), m_ltd.getTaskMessage(), m_lastAttachmentImageFile);
                    MSGResponse msg = new MSGResponse();
                    msg.RESPONSE_MSG = m_ltd.getTaskMessage();
                    msg.RESPONSE_SUBJECT = m_ltd.getTaskTitle();
                    msg.RESPONSE_ACTOR = Utils.getCurrentPersonName();
                    // With HBA features on, the status is -1; otherwise it is 2. The status is
                    // stored in the history entry and the response.
                    if (Utils.areSpecialHBAFeaturesEnabled()) {
                      msg.RESPONSE_STATUS = -1;
                    } else {
                      msg.RESPONSE_STATUS = 2;
                    }
                    msg.RESPONSE_TIME = System.currentTimeMillis();
                    msg.RESPONSE_STATUS_TYPE = "M";
                    msg.DELIVERED = true;

                    if (m_lastAttachmentImageFile != null) {
                      // The copy is made under the app files directory as rem_<millis>.jpg. It
                      // runs on its own thread, so IMAGE_URI is set only when the copy finishes,
                      // and the files are saved again then.
                      final String imgDest = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/rem_" + System.currentTimeMillis() + ".jpg";
                      final Uri _uri = m_lastAttachmentImageFile;
                      final String _orig = _uri.toString().startsWith("content://") ? Utils.getRealPathFromURI(_uri, getActivity()) : _uri.toString().substring(7);
                      final MSGResponse rMsg = msg;
                      new Thread() {
                        public void run() {
                          try {
                            Utils.copyFile(_orig, imgDest);
                            rMsg.IMAGE_URI = imgDest;
                            // The save is posted to the main looper, so it runs on the main thread
                            // after IMAGE_URI holds the copied path.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                              public void run() {
                                m_application.saveFiles();
                              }
                            });
                          } catch (IOException e) {
                            // A failed copy leaves the response without an image and does no extra
                            // save.
                            Log.e("MCALL","Error happenend while copying "+_uri.toString()+": "+e.getMessage());
                            rMsg.IMAGE_URI = null;
                          }
                        }
                      }.start();
                    }
                    // Type 5 comments go to the open task history instead of the response list.
                    // The response is not queued through sendMessage either, since sendTaskComment
                    // already sent it.
                    if (m_msgRecord.getType() == 5) {
                      m_msgRecord.addOpenTaskListHistory(new OpenTaskHistoryModel(msg.RESPONSE_SUBJECT, msg.RESPONSE_MSG, msg.RESPONSE_ACTOR, msg.RESPONSE_STATUS, msg.RESPONSE_TIME));
                    } else {
                      m_msgRecord.addResponseMSG(msg);
                    }

                    m_application.saveFiles();
                  }
                });

                m_ltd.setOnPictureButtonClickListener(new OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    // Reserves an output URI in the shared static field before the photo options
                    // open. setPictureFileUri lets the caller replace it with the picture that was
                    // actually chosen.
                    m_lastAttachmentImageFile = Utils.getOutputImageFileUri(getActivity());
                    Utils.showMenuPhotoOptions((OrientedActivity) getActivity());
                  }
                });
                
                m_ltd.show();
              } else {
                Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    });
  }

  private void prepareSuspendButton() {
    // Suspend has no connection or expiry check. The response is always saved; sendMessage drops
    // the send quietly when nothing is connected.
    m_btnSuspend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MSGResponse msg = new MSGResponse();
        msg.RESPONSE_MSG = "";
        msg.RESPONSE_STATUS = 2;
        msg.RESPONSE_TIME = System.currentTimeMillis();
        msg.RESPONSE_STATUS_TYPE = "S";
        m_msgRecord.addResponseMSG(msg);
        m_application.saveFiles();
        sendMessage();
        if (m_DetailActivity != null) {
          m_DetailActivity.finish();
        }
      }
    });
  }

  private void prepareClosePositiveButton() {
    m_btnClosePositive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MSGResponse msg = new MSGResponse();
        msg.RESPONSE_MSG = "";
        msg.RESPONSE_STATUS = 2;
        msg.RESPONSE_TIME = System.currentTimeMillis();
        msg.RESPONSE_STATUS_TYPE = "C";
        m_msgRecord.addResponseMSG(msg);
        m_application.saveFiles();
        // The status is refreshed before the send, so the title icon reflects the close at once if
        // the host activity stays open.
        parseRecordStatus();
        sendMessage();
        if (m_DetailActivity != null) {
          m_DetailActivity.finish();
        }
      }
    });
  }

  private void prepareCloseNegativeButton() {
    m_btnCloseNegative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MSGResponse msg = new MSGResponse();
        msg.RESPONSE_MSG = "";
        msg.RESPONSE_STATUS = 2;
        msg.RESPONSE_TIME = System.currentTimeMillis();
        // Lowercase "c" is a separate status type from the uppercase "C" that the positive close
        // uses.
        msg.RESPONSE_STATUS_TYPE = "c";
        m_msgRecord.addResponseMSG(msg);
        m_application.saveFiles();
        sendMessage();
        if (m_DetailActivity != null) {
          m_DetailActivity.finish();
        }
      }
    });
  }

  private void enlargePicture(String picture) {

    Log.d("MCALL","Enlarge pic: "+picture);

    Intent intent = new Intent(getActivity(), WebViewActivity.class);
    intent.putExtra("PICTURE_DISPLAY", picture);
    startActivity(intent);
  }

  private void setStatusDrawable(int resourceID) {
    // Sets only the left compound drawable of the title; the zeros remove any other drawables.
    m_title.setCompoundDrawablesWithIntrinsicBounds(resourceID, 0, 0, 0);
  }

  @Override
  public void onResponseAdded(final MSGResponse msg) {
    // May be called from a non-UI thread. The list redraw is posted to the UI thread only while
    // attached, but the save runs at once on the calling thread.
    Log.d("MCALL","Response added "+getActivity());
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          loadResponses();
        }
      });
    }
    if (m_application != null) {
      m_application.saveFiles();
    }
  }

  @Override
  public void onStatusUpdated() {
    // Reposts to the UI thread; when the fragment is detached the update is dropped.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          parseRecordStatus();
        }
      });
    }
  }

  @Override
  public void onAttachmentReceived(final String picture) {
    // Shows the received picture on the UI thread. A received picture replaces whatever image is
    // on screen.
    if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setAttachmentPic(picture, false);
        }
      });
    }
  }

  /**
   * Loads the responses
   */
  private void loadResponses() {
    // Skipped while a video plays in full screen: this method makes the response layout visible
    // again, which would break the full-screen layout.
    if (m_bFullScreen && m_VideoView.isPlaying())
      return;

    // Rebuilt from scratch on each call. The loop runs from the last index down, so three
    // responses give rows for indexes 2, 1 and 0, newest first.
    m_responseLayout.removeAllViews();
    Vector<MSGResponse> msg = m_msgRecord.getRespMsgs();
    if (msg != null && msg.size() > 0) {
      m_responseLayout.setVisibility(View.VISIBLE);
      for (int i = msg.size() - 1; i >= 0; i--) {
        final MSGResponse resp = msg.elementAt(i);
        if (resp != null) {

          // While drawing, some responses also hide accept and reject: a status-2 response at
          // index 1, any "R" response, an "O" response on a type 1 record, and an expired status
          // 4. prepareButtons can show them again later.
          if (i == 1 && resp.RESPONSE_STATUS == 2) {
            getView().findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
            View v = getView().findViewById(R.id.details_response_msg_input);
            if (v != null) {
              v.setVisibility(View.GONE);
            }
          } else if ((m_msgRecord.getType() == 1 && resp.RESPONSE_STATUS_TYPE.equalsIgnoreCase("O")) || resp.RESPONSE_STATUS_TYPE.equalsIgnoreCase("R")) {
            getView().findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
          } else if (resp.RESPONSE_STATUS == 4) {
            getView().findViewById(R.id.detail_btn_accept).setVisibility(View.GONE);
            getView().findViewById(R.id.detail_btn_reject).setVisibility(View.GONE);
          }

          // Each row is inflated without a parent and gets its own click handler bound to its
          // response.
          final LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.response_row, null);
          layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Opening a "CO" response clears the record's report-to-read flag. Outside
              // DetailActivity a refresh broadcast lets the record list redraw.
              if (resp.RESPONSE_STATUS_TYPE.equals("CO")) {
                m_msgRecord.setReportToRead(false);
                m_application.saveFiles();
                if (m_DetailActivity == null) {
                  Utils.broadCastAction("NV_MESAGE_RECORDS_REFRESH");
                }
              }

              final ADialog fd = new ADialog(getActivity());
              fd.setTitle(getString(at.newvoice.mobilib.R.string.records_dialog_disconnect_title));
              fd.setMessage(getString(at.newvoice.mobilib.R.string.records_dialog_disconnect_message));
              fd.setType(ADialog.Type.alert);
              fd.setIcon(resp.getResourceImage(m_msgRecord.getType(), Utils.areSpecialHBAFeaturesEnabled()));

              // Title choice: "UNKNOWN" status types use the status text. Type 5 records use the
              // subject when it is not empty, and everything else uses the status type text.
              // RESPONSE_SUBJECT must be non-null on type 5 records.
              if ("UNKNOWN".equalsIgnoreCase(resp.RESPONSE_STATUS_TYPE)) {
                fd.setTitle(MSGResponse.getStringToStatus(resp.RESPONSE_STATUS, getActivity()));
              } else {
                if (m_msgRecord.getType() == 5) {
                  if (!resp.RESPONSE_SUBJECT.isEmpty()) {
                    fd.setTitle(resp.RESPONSE_SUBJECT);
                  } else {
                    fd.setTitle(MSGResponse.getStringToType(resp.RESPONSE_STATUS_TYPE, getActivity()));
                  }
                } else {
                  fd.setTitle(MSGResponse.getStringToType(resp.RESPONSE_STATUS_TYPE, getActivity()));
                }
              }

              // kk is the 1 to 24 hour field. The message line is added only for a non-empty
              // RESPONSE_MSG, which must be non-null.
              String alertMsg = getString(at.newvoice.mobilib.R.string.detail_response_dialog_date) + "\n" +
                  DateFormat.format("kk:mm:ss - MMM dd yyyy", resp.RESPONSE_TIME).toString();

              if (!resp.RESPONSE_MSG.isEmpty()) {
                alertMsg += "\n" + getString(at.newvoice.mobilib.R.string.detail_response_dialog_message) + "\n" + resp.RESPONSE_MSG;
              }
              fd.setMessage(alertMsg);
              fd.setButton(getResources().getString(at.newvoice.mobilib.R.string.detail_response_dialog_btn), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  fd.dismiss();
                }
              });
              // The second button appears only when the response has a local image copy, such as
              // one set by the comment picture copy.
              if (resp.IMAGE_URI != null) {
                fd.setButton2(getResources().getString(at.newvoice.mobilib.R.string.detail_layout_attachment), new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    enlargePicture(resp.IMAGE_URI);
                    fd.dismiss();
                  }
                });
              }
              fd.show();
            }
          });

          ((TextView) layout.findViewById(R.id.details_response_date)).setText(resp.getTimeString(getActivity()));
          ((TextView) layout.findViewById(R.id.details_response_message)).setText(resp.RESPONSE_MSG);
          View view = layout.findViewById(R.id.details_response_image);
          view.setBackgroundResource(resp.getResourceImage(m_msgRecord.getType(), Utils.areSpecialHBAFeaturesEnabled()));
          // Type 5 rows show the subject for "M" entries and the status text for the rest, and
          // show who acted. Other types always show the status and hide the actor field.
          if (m_msgRecord.getType() == 5) {
            if (resp.RESPONSE_STATUS_TYPE.equalsIgnoreCase("M")) {
              ((TextView) layout.findViewById(R.id.details_response_type)).setText(resp.RESPONSE_SUBJECT);
            } else {
              ((TextView) layout.findViewById(R.id.details_response_type)).setText(resp.getStatusAsString(getActivity(), m_msgRecord));
            }
            ((TextView) layout.findViewById(R.id.details_response_actor)).setText(resp.RESPONSE_ACTOR);
          } else {
            ((TextView) layout.findViewById(R.id.details_response_type)).setText(resp.getStatusAsString(getActivity(), m_msgRecord));
            ((TextView) layout.findViewById(R.id.details_response_actor)).setVisibility(View.GONE);
          }
          m_responseLayout.addView(layout);
        }
      }
      m_responseLayout.invalidate();
    }
  }

  /**
   * Sends a reply message to the server
   */
  public void sendMessage() {
    // Nothing happens unless a service is set and connected. The last response is then marked
    // delivered, and the whole record is put on the shared static OUTGOING_Q for the service to
    // send. When disconnected, the response stays saved locally with its delivered flag unchanged.
    if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
      m_msgRecord.getLastResponse().DELIVERED = true;
      NApplication.OUTGOING_Q.add(m_msgRecord);
      m_mobiService.startOutgoingProcess();
    }
  }

  private void sendTaskComment(final String subject, final String message, final Uri fileUri) {
    // The MSGSendTask is used only by the older protocol branch. The newer branch sends the same
    // fields over the service's connection manager.
    final MSGSendTask task = new MSGSendTask();
    task.setCommandtype("8");
    task.setServerAddress(m_serverAddress);
    task.setServerPort(m_serverPort);
    task.setClientID(m_clientID);
    task.setTaskID(m_msgRecord.getTaskID());
    task.setSubject(subject);
    task.setMessage(message);
    task.setAttachment(fileUri);
    new Thread() {
      public void run() {
        // Runs off the UI thread. If either the master or the supervisor server speaks protocol
        // 3.0 or later, the comment and its encoded attachment go out in one call through the
        // connection manager, and no result dialog is shown.
        if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.0 || MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() >= 3.0) {
          String encodedAttachment = null;
          String attachmentName = null;
          if (fileUri != null) {
            // The attachment name is an underscore plus a new job id, and is made only when a
            // picture URI exists.
            attachmentName = "_" + Utils.createJobID();
            Log.d("MCALL", "Send task attachment: " + fileUri.toString());
            encodedAttachment = Utils.encodeAttachment(getActivity(), fileUri);
          }
          m_mobiService.getConnectioManager().sendXMLTaskComment(m_msgRecord.getJobID(), m_msgRecord.getTaskID(), subject, message, attachmentName, encodedAttachment);
        } else {
          // Older protocol: a blocking progress dialog is posted to the UI thread, then the task
          // is sent. The outcome comes back to handleMessage as TASK_SENT or TASK_FAILED through
          // m_taskRemarkHandler.
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              m_taskLoadProcessDialog = new ADialog(getActivity());
              m_taskLoadProcessDialog.setTitle(getString(at.newvoice.mobilib.R.string.dialog_requesttask_title));
              m_taskLoadProcessDialog.setMessage(getString(at.newvoice.mobilib.R.string.dialog_requesttask_msg));
              m_taskLoadProcessDialog.setCancelable(false);
              m_taskLoadProcessDialog.setType(ADialog.Type.process);
              m_taskLoadProcessDialog.setIcon(R.drawable.remark_small);
              m_taskLoadProcessDialog.show();
            }
          });
          ConnectionManager.sendTask(task, m_taskRemarkHandler, DetailFragment.this.getActivity());
        }
      }
    }.start();
  }

  /**
   * Keeps the picture-sequence loop alive. Reads and writes go through the synchronized
   * canLoadPicture and stopLoadingPictures, and initValues clears it too.
   */
  private boolean m_bLoadPictures;

  private void prepareAttachments() {
    // Reentry guard. A nested call made while the attachment loop runs returns at once.
    if(mPreparingAttachment) {
      return;
    }
    mPreparingAttachment = true;
    Log.d("MCALL", "Prepare attachments for record "+m_msgRecord);
    m_Attachments = m_msgRecord.getAttachemnts();
    if (m_Attachments != null && m_Attachments.size() > 0) {
      m_attachmentLayout.setVisibility(View.VISIBLE);
      // More than one attachment shows the left and right switcher and the index text.
      if (m_Attachments.size() > 1) {
        prepareMultipleImagesLayout();
      }
      for(int i=0;i<m_Attachments.size();i++) {
        // Each attachment has its own try block, so an exception in one still lets the others
        // load.
        try {
          final Attachment cur = m_Attachments.get(i);
          // A type 104 attachment whose duration equals its interval is handled like a single
          // picture. For example, duration 5 and interval 5 gives one frame and takes the type 102
          // path.
          boolean sequence = (cur.type == 104 && cur.duration == cur.interval) ? true : false;
          Log.d("MCALL", "Prepare attachment "+cur.type);
          if (cur.type == 102 || sequence) {

            // Type 3 records request their pictures without the cache.
            m_bUseCache = (m_msgRecord.getType() == 3) ? false : true;
            m_attachmentImage.setVisibility(View.VISIBLE);
            Log.d("MCALL", "Attachment picture is " + cur.picture);
            if (cur.picture != null) {
              // Only the first attachment is drawn on its own, and only when the image view is
              // still empty. The others wait for the switcher.
              if(m_attachmentImage.getDrawable() == null && i == 0) {
                setAttachmentPic(cur.picture, true);
              }
            } else {
              noImage();
              // NVR pictures are loaded on a background thread by ConnectionManager.loadImage,
              // which fills cur.picture. The result is posted only if no picture was shown in the
              // meantime.
              if (cur.useNVR) {
                new Thread() {
                  public void run() {
                    setName("LoadImageThread");
                    Log.d("NVRSWITCH","load image");
                    ConnectionManager.loadImage(cur);
                    Log.d("NVRSWITCH","done loading image");
                    if (cur.picture != null) {
                      Log.d("NVRSWITCH","image not null: ");
                      Log.d("NVRSWITCH","set image to display");
                      if(!m_bHasPicture) {
                        getActivity().runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            setAttachmentPic(cur.picture, true);
                          }
                        });
                      }
                    } else {
                      Log.d("NVRSWITCH","image null");
                    }
                  }
                }.start();
              } else {
                // Other pictures are requested by broadcast. requestPicture queues the request if
                // another one is still waiting.
                requestPicture(cur.fileId);
              }
            }
          } else if (cur.type == 104 && !sequence) {
            // A real sequence turns on the loop flag and the uncached mode, shows the frame
            // already on hand or the placeholder, and starts the loop.
            m_bLoadPictures = true;
            m_bUseCache = false;
            // first image
            m_attachmentImage.setVisibility(View.VISIBLE);
            if(cur.picture != null) {
              setAttachmentPic(cur.picture, false);
            } else {
              noImage();
            }

            // Only one loop thread exists at a time; a redraw while it runs does not start
            // another.
            if (m_loadAttachmentThread == null) {
              m_loadAttachmentThread = new Thread() {
                public void run() {

                  setName("LoadPictureSequenceThread");
                  // The loop ends at the record timestamp plus duration seconds. With duration 60
                  // and interval 2.5, a loop started at the timestamp wakes every 2500 ms, about
                  // 24 times, unless stopLoadingPictures clears the flag first.
                  long endTime = m_msgRecord.getTimeStamp() + cur.duration * 1000;
                  while (System.currentTimeMillis() - endTime < 0 && canLoadPicture()) {
                    if (cur.useNVR) {
                      // loadImage returning false means no newer frame exists. The last frame is
                      // shown again and the loop ends early.
                      boolean hasPic = ConnectionManager.loadImage(cur);
                      if(!hasPic) {
                        Log.d("VIDEO","Load picture - no more pic available");
                        if(cur.picture != null) {
                          // need to go back to the last image
                          getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                              m_attachmentImage.setImageURI(null);
                              m_attachmentImage.setImageURI(Uri.parse(cur.picture));
                            }
                          });
                        }
                        break;
                      }
                    } else {
                      // Clearing the waiting flag first makes requestPicture send this frame's
                      // request at once instead of queueing it behind the last frame. The loop
                      // also hides the progress bar and sets the shared DO_CAMSEQ flag.
                      getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          m_bWaitingForAttachment = false;
                          requestPicture(cur.fileId);
                        }
                      });
                      m_bShowStatusBar = false;
                      NApplication.DO_CAMSEQ = true;
                    }
                    if (cur.picture != null) {
                      getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // Setting a null URI first forces a reload. ImageView ignores a
                          // setImageURI call with the same URI, and each frame reuses the same
                          // path.
                          m_attachmentImage.setImageURI(null);
                          m_attachmentImage.setImageURI(Uri.parse(cur.picture));
                        }
                      });
                    }
                    try {
                      Thread.sleep((long) (cur.interval * 1000.0f)); // wait interval seconds until
                      // next picture is downloaded
                    } catch (InterruptedException e) {
                      e.printStackTrace(Log.out);
                    }
                  }

                  // Clearing the reference lets a later prepareAttachments start a fresh loop.
                  m_loadAttachmentThread = null;
                }
              };
              m_loadAttachmentThread.start();
            }
          } else if (cur.type == 105) {
            Log.d("MCALL","Video stream duration: "+(cur.duration*1000) + " elapsed: "+(System.currentTimeMillis() - m_msgRecord.getTimeStamp()));
            // A nonzero duration sets when the stream expires, counted from the record timestamp.
            // Duration 30 expires it 30000 ms later; 0 never expires it. An expired stream hides
            // the attachment area.
            if (cur.duration != 0 && cur.duration * 1000 <= System.currentTimeMillis() - m_msgRecord.getTimeStamp()) {
              Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.video_has_expired, Toast.LENGTH_LONG).show();
              m_attachmentLayout.setVisibility(View.GONE);
            } else {
              // Only the first attachment starts playing by itself; others play when the switcher
              // reaches them.
              if(i == 0) {
                startPlayingUri(cur.link);
              }
            }
          } else if (cur.type == 106) {
            processPDFAttachment(cur);
          } else if (cur.type == 103) {
            processAudioAttachment(cur);
          }
          // The guard is reset after each attachment and again after the loop, so one that fails
          // still frees it at the end.
          mPreparingAttachment = false;
        } catch(Exception ex){
          ex.printStackTrace(Log.out);
        }
      }
    }
    mPreparingAttachment = false;
  }

  private void prepareNavigationButton() {
    // Latitude, longitude and location must be non-null. Coordinates show both the text and the
    // button. A location alone shows only the text, with no way to start navigation.
    boolean hasCoordinates = !m_msgRecord.getLatitude().isEmpty() && !m_msgRecord.getLongitude().isEmpty();
    boolean hasLocation = !m_msgRecord.getLocation().isEmpty();

    if (hasCoordinates) {
      m_btnNavigation.setVisibility(View.VISIBLE);
      m_navigationText.setVisibility(View.VISIBLE);
      String coordsStr = m_msgRecord.getLatitude() + ", " + m_msgRecord.getLongitude();
      m_navigationText.setText(coordsStr);

    } else if (hasLocation) {
      m_navigationText.setVisibility(View.VISIBLE);
      m_btnNavigation.setVisibility(View.GONE);
      m_navigationText.setText(m_msgRecord.getLocation());
    } else {
      m_navigationText.setVisibility(View.GONE);
      m_btnNavigation.setVisibility(View.GONE);
    }

    m_btnNavigation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dispatches on the navigation app key from preferences; an unknown key does nothing.
        switch (m_sNaviApp) {
        case "gmaps":
          launchMaps(getQuery(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation()));
          break;
        case "gmapsnavi":
          launchMapsNavi(getQuery(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation()));
          break;
        case "navigon":
          launchNavigon(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation());
          break;
        case "sygic":
          launchSygic(m_msgRecord.getLatitude(), m_msgRecord.getLongitude(), m_msgRecord.getLocation());
        }
      }
    });
  }

  private void prepareCallbackButton() {
    // Needs both a callback type and a number. INT shows the internal label, EXT and GSM show the
    // external label, and any other type hides the callback controls.
    if (m_msgRecord.getCallbackType() != null && m_msgRecord.getCallbackNumber() != null) {
      m_btnCallback.setVisibility(View.VISIBLE);
      m_callbackText.setVisibility(View.VISIBLE);
      String cb_type = m_msgRecord.getCallbackType();
      switch (cb_type) {
      case "INT":
        m_callbackText.setText(getString(at.newvoice.mobilib.R.string.detail_text_callback_internal) + " " + m_msgRecord.getCallbackNumber());
        break;
      case "EXT":
      case "GSM":
        m_callbackText.setText(getString(at.newvoice.mobilib.R.string.detail_text_callback_external) + " " + m_msgRecord.getCallbackNumber());
        break;
      default:
        m_btnCallback.setVisibility(View.GONE);
        m_callbackText.setVisibility(View.GONE);
      }
    } else {
      m_btnCallback.setVisibility(View.GONE);
      m_callbackText.setVisibility(View.GONE);
    }

    m_btnCallback.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(m_msgRecord.getCallbackType() != null && m_msgRecord.getCallbackNumber() != null) {
          String cb_type = m_msgRecord.getCallbackType();
          switch (cb_type) {
          case "INT":
            // INT has three cases. During a call placed over a playing video, the click hangs up.
            // While video plays, it dials over SIP and keeps the video on screen. Otherwise it
            // logs a callback response and opens the call screen.
            if (m_bActiveOngoingCall) {
              SIPService sipService = SIPService.getInstance();
              sipService.hangupCall(); // hangup any ongoing call
              hideCameraButtons();
              m_btnCallback.setText(at.newvoice.mobilib.R.string.detail_btn_callback);
              m_bActiveOngoingCall = false;
            } else if (m_VideoView.isPlaying()) {
              // we are watching a camera, make a call without leaving/stopping the camera
              Log.d("MCALL", "Watching video view, make call without leaving");
              SIPService sipService = SIPService.getInstance();
              if (sipService == null) {
                Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.sip_disabled, Toast.LENGTH_LONG).show();
                return;
              } else if (!sipService.isRegistered()) {
                // not registered
                Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                return;
              } else {
                // The camera control buttons appear only for the call made over the video, and the
                // button label switches to hang up.
                sipService.dialNumber(m_msgRecord.getCallbackNumber());
                showCameraButtons();
                m_btnCallback.setText(at.newvoice.mobilib.R.string.sip_hangup);
                m_bActiveOngoingCall = true;
              }
            } else {
              SIPService sipService = SIPService.getInstance();
              if (sipService == null || !sipService.isSIPAvailable()) {
                Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.sip_disabled, Toast.LENGTH_LONG).show();
                return;
              } else if (!sipService.isRegistered()) {
                // not registered
                Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.sip_register_fail, Toast.LENGTH_LONG).show();
                return;
              } else {
                // Logs a "CB" response locally as delivered, without sending it, then finishes
                // DetailActivity before starting the call screen.
                MSGResponse msg = new MSGResponse();
                msg.RESPONSE_MSG = getString(at.newvoice.mobilib.R.string.sip_dialed) + " " + m_msgRecord.getCallbackNumber();
                msg.RESPONSE_STATUS = 2;
                msg.RESPONSE_TIME = System.currentTimeMillis();
                msg.RESPONSE_STATUS_TYPE = "CB";
                msg.DELIVERED = true;
                m_msgRecord.addResponseMSG(msg);
                m_application.saveFiles();
                if (m_DetailActivity != null) {
                  m_DetailActivity.finish();
                }
                // This branch sits inside the "INT" case, so the flag is always true here.
                boolean useVoipCall = m_msgRecord.getCallbackType().equals("INT") ? true : false;
                Intent dialIntent = new Intent(getActivity(), CallActivity.class);
                dialIntent.putExtra("NV_START_CALLBACK_NUMBER", m_msgRecord.getCallbackNumber());
                dialIntent.putExtra("NV_START_CALLBACK_NUMBER_USEVOIP", useVoipCall);
                dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
              }
            }
            break;
          case "EXT":
          case "GSM":
            // EXT and GSM numbers go to a regular phone call. m_DetailActivity may be null here
            // when the host is some other activity.
            if (Utils.GSMCall(m_msgRecord.getCallbackNumber(), m_DetailActivity)) {
              Log.i("MCALL",getResources().getString(at.newvoice.mobilib.R.string.sip_calling)+": " + m_msgRecord.getCallbackNumber());
            }
            break;
          default:
            Log.e("MCALL", "There is no INT or EXT Callback Type set for jobID:" + m_msgRecord.getJobID());
            break;
          }
        } else {
          Log.e("MCALL", "Could not make call because callbacktype: " + m_msgRecord.getCallbackType() + " callbacknumber: " + m_msgRecord.getCallbackNumber());
        }
      }
    });
  }

  private void launchSygic(String lat, String lng, String addr) {
    try {
      // Without both coordinates the address form is used. Otherwise the coordinates are passed
      // longitude first: lat "47.1" and lng "8.5" give "coordinate|8.5|47.1|drive".
      String sygicURI = (lat.length() == 0 || lng.length() == 0) ? "http://com.sygic.aura/address||||" + addr
          + "||drive" : "http://com.sygic.aura/coordinate|" + lng + "|" + lat + "|drive";
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sygicURI)));
    } catch(ActivityNotFoundException e) {
      Toast.makeText(getActivity(), "Please install Sygic Navigation", Toast.LENGTH_LONG).show();
    }
  }

  private String getQuery(String lat, String lng, String addr) {
    // Both coordinates present gives "lat,lng", for example "47.1,8.5"; if either is empty, the
    // free-text address is used.
    return (lat.length() == 0 || lng.length() == 0) ? addr : lat + "," + lng;
  }

  private void launchMaps(String query) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query));
      // The explicit component restricts the intent to that maps app. If it is not installed,
      // ActivityNotFoundException leads to the toast.
      intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
      startActivity(intent);
    } catch(ActivityNotFoundException e) {
      Toast.makeText(getActivity(), "Please install Google Maps", Toast.LENGTH_LONG).show();
    }
  }

  private void launchMapsNavi(String query) {
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + query));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch(ActivityNotFoundException e) {
      Toast.makeText(getActivity(), "Please install Google Maps Navigation", Toast.LENGTH_LONG).show();
    }
  }

  private void launchNavigon(String lat, String lng, String addr) {
    try {
      Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");

      // Coordinates that fail to parse as floats are left out, without error. The address is added
      // only when it is non-empty, so the intent may carry both, one, or neither.
      boolean hasCity = (addr != null && addr.length() != 0) ? true : false;
      float locLat = Float.NaN;
      float locLon = Float.NaN;
      boolean hasCoord = false;
      if (lat != null && lng != null && lat.length() != 0 && lng.length() != 0) {
        try {
          locLat = Float.parseFloat(lat);
          locLon = Float.parseFloat(lng);
          hasCoord = true;
        } catch(NumberFormatException nfe) {
        }
      }

      if (hasCoord) {
        intent.putExtra("latitude", locLat);
        intent.putExtra("longitude", locLon);
      }

      if (hasCity) {
        intent.putExtra("free_text_address", addr);
      }

      startActivity(intent);
    }  catch(ActivityNotFoundException e) {
      Toast.makeText(getActivity(), "Please install Navigon Application", Toast.LENGTH_LONG).show();
      // When this app is missing, the user gets the toast and then the maps app with the same
      // query.
      launchMaps(getQuery(lat, lng, addr));
    }
  }

  private void prepareMultipleImagesLayout() {
    Log.d("MCALL", "Prepare multiple attachments layout for "+m_msgRecord);
    // Shows the switcher. Both arrow buttons wrap the index through checkbounds and then redraw
    // with updateImage.
    m_imgSwitcherLayout.setVisibility(RelativeLayout.VISIBLE);

    Button left = (Button) getView().findViewById(R.id.butImgSwitchleft);
    left.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        Log.i("MCALL","Load previous image");
        m_iImageDisplayed = checkbounds(m_iImageDisplayed - 1);
        updateImage();
      }
    });

    Button right = (Button) getView().findViewById(R.id.butImgSwitchright);
    right.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View arg0) {
        m_iImageDisplayed = checkbounds(m_iImageDisplayed + 1);
        updateImage();
      }
    });

    setIndexText();
    Log.d("MCALL", "Prepare multiple attachments layout done");
  }

  private void setIndexText() {
    // Shows the index counting from one: index 0 of 3 attachments reads "1 / 3".
    String indexText = (m_iImageDisplayed + 1) + " / " + m_Attachments.size();
    m_tvPictureIndex.setText(indexText);
    Log.d("MCALL", "Set index text: "+indexText);
  }

  /**
   * Loops the images
   *
   * @param index image index
   * @return the index wrapped into the range of the attachments
   */
  private int checkbounds(int index) {
    // Handles only one step past either end. With three attachments, -1 becomes 2 and 3 becomes 0;
    // other values are returned unchanged.
    if (index < 0) {
      return m_Attachments.size() - 1;
    } else if (index == m_Attachments.size()) {
      return 0;
    } else {
      return index;
    }
  }
  @SuppressLint("ClickableViewAccessibility")
  private void updateImage() {
    Log.d("MCALL","Update image on imageview "+m_iImageDisplayed);
    if (m_VideoView != null && m_VideoView.isPlaying()) {
      Log.d("MCALL", "Stop playing video");
      m_VideoView.stopPlayback();
    }
    Attachment cur = m_Attachments.get(m_iImageDisplayed);
    switch (cur.type) {
    case 102:
      m_VideoView.setVisibility(View.GONE);
      m_attachmentImage.setVisibility(View.VISIBLE);
      if (cur.picture != null) {
        setAttachmentPic(cur.picture, true);
      } else {
        noImage();
      }
      break;
    case 105:
      if (cur.link != null) {
        m_attachmentImage.setVisibility(View.GONE);
        startPlayingUri(cur.link);
        m_VideoView.setVisibility(View.VISIBLE);
        m_VideoView.setOnTouchListener(null);
      }
      break;
    }

    setIndexText();
  }

  private void noImage() {
    // Shows the placeholder logo and disables enlarging, since no real picture is there.
    m_bHasPicture = false;
    m_attachmentImage.setImageResource(at.newvoice.mobilib.R.drawable.nv_logo);
  }

  private void requestPicture(String fileId) {
    Log.d("MCALL","request picture "+fileId+" broadcast receiver "+m_broadcastReceiver);
    // The receiver needs this fragment to deliver the answer. Duplicate file ids are dropped, and
    // a new request is sent only when none is waiting; otherwise receivedAttachment sends it
    // later.
    m_broadcastReceiver.setDetailFragment(this);
    if(!m_AttachmentRequests.contains(fileId)) {
      m_AttachmentRequests.add(fileId);
    }
    if(!m_bWaitingForAttachment) {
      sendPictureRequest(fileId);
    }
  }

  private void setAttachmentPic(final String local, boolean cached) {
    // The old image is cleared at once and the picture flag is set before decoding. The scaled
    // bitmap is built on a worker thread and set on the UI thread; if the fragment has been
    // detached, nothing is drawn.
    m_attachmentImage.setImageURI(null);
    m_bHasPicture = true;
    new Thread() {
      public void run() {
        setName("SetDetailAttachment");
        Activity a = getActivity();
        if (a != null) {
          final Bitmap bmp = Utils.createScaledBitmap(local, Utils.getImageWidth(a, 0));
          a.runOnUiThread(new Runnable() {
            public void run() {
              m_attachmentImage.setImageBitmap(bmp);
            }
          });
        }
      }
    }.start();
  }

  private void sendPictureRequest(String fileId) {
    Log.d("MCALL","Send picture "+fileId+" request with activity "+getActivity());
    // Marks a request as waiting, then broadcasts the file id with the current cache flag.
    // getActivity must be non-null here.
    m_bWaitingForAttachment = true;
    Intent picRequest = new Intent("NV_REEQUEST_PICTURE");
    picRequest.putExtra("NV_REEQUEST_PICTURE_FILEID", fileId);
    picRequest.putExtra("NV_REEQUEST_PICTURE_CACHED", m_bUseCache);
    getActivity().sendBroadcast(picRequest);
  }

  public void receivedAttachment(String fileId) {
    Log.d("MCALL","Detailfragment received attachment: "+fileId);

    // Removes the answered id and hides the progress bar before deciding what to show.
    m_AttachmentRequests.remove(fileId);
    m_downloadProgress.setVisibility(View.GONE);

    // For type 3 records, an id starting with "_" shows the first attachment. Otherwise the id is
    // matched against the attachment on screen, and PDF (106) and audio (103) attachments are
    // refreshed whatever the id.
    if(m_msgRecord.getType() == 3 && fileId.startsWith("_")) {
      setAttachmentPic(m_msgRecord.getAttachemnts().get(0).picture, true);
    } else {
      final Attachment a = m_msgRecord.getAttachemnts().get(m_iImageDisplayed);
      if (a.type == 102 && a.fileId.equals(fileId)) {
        setAttachmentPic(a.picture, false);
      } else if (a.type == 106) {
        processPDFAttachment(a);
      } else if (a.type == 103) {
        processAudioAttachment(a);
      }
    }
    // Sends the next queued request. When the queue is empty, it clears the waiting flag and saves
    // the downloaded attachment paths.
    if(m_AttachmentRequests.size() > 0) {
      sendPictureRequest(m_AttachmentRequests.get(0));
    } else {
      Log.d("MCALL","save attachments");
      m_bWaitingForAttachment = false;
      m_application.saveFiles();
    }
  }

  void processPDFAttachment(final Attachment pdf) {
    // Replaces the image click listener with a viewer intent for the local file at pdf.picture.
    // FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back stack.
    m_attachmentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pdf, null));
    m_attachmentImage.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        File pdffile = new File(pdf.picture);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(pdffile), "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
      }
    });
  }

  private void processAudioAttachment(final Attachment a) {
    m_attachmentImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.audio, null));
    m_bHasPicture = true;
    // Releases any earlier player before making a new one, so only one audio player is held.
    // prepare runs synchronously, and a failure is only printed.
    if (mAudioPlayer != null) {
      mAudioPlayer.release();
    }
    mAudioPlayer = new MediaPlayer();
    try {
      mAudioPlayer.setDataSource(a.picture);
      mAudioPlayer.prepare();
    } catch (Exception e) {
      e.printStackTrace();
    }

    Log.d("MCALL", "Process audio attachment "+a.picture+" visible: "+mVisible);
    // Plays at once only when this page is visible; otherwise setMenuVisibility starts it later.
    if(mVisible) {
      startPlayingAudio();
    }
  }

  private void startPlayingAudio() {
    if(mAudioPlayer != null) {
      mAudioPlayer.start();
    }
  }

  private void handleMessage(Message msg) {
    // Both results close the progress dialog and finish DetailActivity, but only when a dialog was
    // pending. A toast is shown either way.
    switch (msg.what) {
    case TASK_SENT:
      if (m_taskLoadProcessDialog != null) {
        if (m_taskLoadProcessDialog.isShowing()) {
          m_taskLoadProcessDialog.cancel();
        }
        m_taskLoadProcessDialog = null;
        if (m_DetailActivity != null) {
          m_DetailActivity.finish();
        }
      }
      Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.dialog_requesttask_ok), Toast.LENGTH_LONG).show();
      break;
    case TASK_FAILED:
      if (m_taskLoadProcessDialog != null) {
        if (m_taskLoadProcessDialog.isShowing()) {
          m_taskLoadProcessDialog.cancel();
        }
        m_taskLoadProcessDialog = null;
        if (m_DetailActivity != null) {
          m_DetailActivity.finish();
        }
      }
      Toast.makeText(getActivity(), getString(at.newvoice.mobilib.R.string.dialog_requesttask_fail), Toast.LENGTH_LONG).show();
      break;
    }
  }

  /**
   * Holds the fragment only weakly, so a pending result cannot keep a destroyed fragment alive;
   * messages for a collected fragment are dropped. The no-argument Handler binds to the looper of
   * the thread that builds the fragment.
   */
  private static class TaskRemarkHandler extends Handler {
    private final WeakReference<DetailFragment> mDetailFragment;

    TaskRemarkHandler(DetailFragment fragment) {
      mDetailFragment = new WeakReference<DetailFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      DetailFragment fragment = mDetailFragment.get();
      if (fragment != null) {
        fragment.handleMessage(msg);
      }
    }
  }

  private TaskRemarkHandler m_taskRemarkHandler = new TaskRemarkHandler(this);

  public void showStatusBar(int maxSize) {
    Log.d("MCALL","Show status bar "+maxSize);
    // The bar appears only while a request is waiting and the sequence loop has not turned the bar
    // off. maxSize sets its upper bound.
    if(m_bShowStatusBar && m_bWaitingForAttachment) {
      m_downloadProgress.setVisibility(View.VISIBLE);
      m_downloadProgress.setMax(maxSize);
    }
  }

  public void updateStatusBar(int prog) {
    Log.d("MCALL","Update status bar "+prog);
    // Progress is ignored while the bar is turned off; the view null check covers calls made
    // before onCreateView.
    if(m_bShowStatusBar && m_downloadProgress != null) {
      m_downloadProgress.setProgress(prog);
    }
  }

  private void showBrowserButton() {
    // The button opens the record's camera link, read again at click time, and the attachment area
    // is shown to hold it.
    m_BrowserButton = (Button) getView().findViewById(R.id.detail_browser_btn);

    m_BrowserButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openFirefox(m_msgRecord.getCameraLink());
      }
    });
    m_attachmentLayout.setVisibility(View.VISIBLE);
    m_BrowserButton.setVisibility(View.VISIBLE);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void startPlayingUri(String uri) {
    // Hides the download progress, shows the video container, sizes it for the current ratio, then
    // sets the URI and listeners and starts playback.
    m_downloadProgress.setVisibility(View.GONE);
    final View indicator = getView().findViewById(R.id.buffering_indicator);
    Log.d("MCALL", "Start playing URI: " + uri);
    m_attachmentLayout.setVisibility(View.VISIBLE);
    ((RelativeLayout) getActivity().findViewById(R.id.attachment_video_internal_layout)).setVisibility(View.VISIBLE);
    setVideoSize();
    m_VideoView.setVideoURI(Uri.parse(uri));
    m_VideoView.requestFocus();
    m_VideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
      public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.d("MCALL", "videoview onError What=" + what + " extra="
            + extra);
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
          // Media server died
          Log.d(this.getClass().getName(), "MEDIA_ERROR_SERVER_DIED");
          break;
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
          // The video is streamed and its container is not valid
          // for progressive playback i.e the video's index (e.g.
          // moov atom) is not at the start of the file.
          Log.d(this.getClass().getName(),
              "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
          break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
          Log.d(this.getClass().getName(), "MEDIA_ERROR_UNKNOWN");
          break;
        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
          Log.d(this.getClass().getName(), "MEDIA_INFO_VIDEO_TRACK_LAGGING");
          break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
          Log.d(this.getClass().getName(), "MEDIA_INFO_BUFFERING_START");
          break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
          Log.d(this.getClass().getName(), "MEDIA_INFO_BUFFERING_END");
          break;
        case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
          Log.d(this.getClass().getName(), "MEDIA_INFO_BAD_INTERLEAVING");
          break;
        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
          Log.d(this.getClass().getName(), "MEDIA_INFO_NOT_SEEKABLE");
          break;
        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
          Log.d(this.getClass().getName(), "MEDIA_INFO_METADATA_UPDATE");
          break;
        default:
          Log.d(this.getClass().getName(), "Unknown Error:"
              + Integer.toString(what));
        }
        // Every error is only logged, and false is returned to the player.
        return false;
      }
    });
    m_VideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(IMediaPlayer arg0) {
        Log.d("MCALL", "Finished to play video");
        Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.video_has_finished, Toast.LENGTH_LONG).show();
        // When playback ends in full screen, the normal layout comes back.
        if (m_bFullScreen) {
          inlineVideo();
        }
      }
    });
    m_VideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(IMediaPlayer arg0) {
        arg0.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
          @Override
          public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Log.d("MCALL", "videoview onInfo What=" + what + " extra=" + extra);
            switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
              Log.d("MCALL", "Media buffering started");
              break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
              Log.d("MCALL", "Media buffering ended");
              break;
            }
            return false;
          }
        });
        arg0.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
          @Override
          public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
            Log.d("MCALL", "Buffering update: "+percent +"%");
          }
        });
        arg0.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
          @Override
          public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sar_num, int sar_den) {
            Log.d("MCALL", "onVideoSizeChanged = " + width + " x " + height);
            // The first size report hides the buffering indicator. The holder is resized only when
            // the ratio really changed: 1280x720 gives about 1.778, and a later identical report
            // does nothing.
            indicator.setVisibility(View.GONE);
            if (width > 0 && height > 0) {
              final float aspectRatio = (float)width/(float)height;
              // only resize when the aspect ratio has changed
              if(Math.abs(aspectRatio-m_VideoRatio) >= 0.0000001) {
                m_VideoRatio = aspectRatio;
                setVideoSize();
              }
            }
          }
        });
      }
    });

    // Touch toggles full screen only inside DetailActivity. Returning false leaves the touch to
    // the view's own handling.
    if (m_DetailActivity != null) {
      m_VideoView.setOnTouchListener(new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (m_bFullScreen) {
            inlineVideo();
          } else {
            videoFullScreen(getResources().getConfiguration().orientation);
          }
          return false;
        }
      });
    }

    m_VideoView.setMediaBufferingIndicator(indicator);
    m_VideoView.start();
  }

  private void hideCameraButtons() {
    // Hides all seven camera control buttons once the call over the video is hung up.
    getView().findViewById(R.id.detail_btn_up).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_down).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_left).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_right).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_zoom_in).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_zoom_out).setVisibility(View.GONE);
    getView().findViewById(R.id.detail_btn_open_door).setVisibility(View.GONE);
  }

  private void showCameraButtons() {
    Button btn_up = (Button) getView().findViewById(R.id.detail_btn_up);
    Button btn_down = (Button) getView().findViewById(R.id.detail_btn_down);
    Button btn_left = (Button) getView().findViewById(R.id.detail_btn_left);
    Button btn_right = (Button) getView().findViewById(R.id.detail_btn_right);
    Button btn_zoom_in = (Button) getView().findViewById(R.id.detail_btn_zoom_in);
    Button btn_zoom_out = (Button) getView().findViewById(R.id.detail_btn_zoom_out);
    Button btn_open_door = (Button) getView().findViewById(R.id.detail_btn_open_door);

    // Each button sends a DTMF string on the active SIP call, as its log line names.
    // SIPService.getInstance is used without a null check.
    btn_up.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Move the camera up");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("2");
      }
    });

    btn_down.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Move the camera down");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("8");
      }
    });

    btn_left.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Move the camera left");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("4");
      }
    });

    btn_right.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Move the camera right");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("6");
      }
    });

    btn_zoom_in.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Zoom in the camera");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("3");
      }
    });

    btn_zoom_out.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Zoom out the camera");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("1");
      }
    });

    btn_open_door.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("MCALL", "Open Door");
        SIPService sipService = SIPService.getInstance();
        sipService.sendDTMFString("##");
      }
    });

    btn_up.setVisibility(View.VISIBLE);
    btn_down.setVisibility(View.VISIBLE);
    btn_left.setVisibility(View.VISIBLE);
    btn_right.setVisibility(View.VISIBLE);
    btn_zoom_in.setVisibility(View.VISIBLE);
    btn_zoom_out.setVisibility(View.VISIBLE);
    btn_open_door.setVisibility(View.VISIBLE);
  }

  private void inlineVideo() {
    // Shows the header, the buttons, the responses, the image and the titles again, and tells
    // DetailActivity to leave full screen.
    m_bFullScreen = false;
    m_lInfoHeader.setVisibility(View.VISIBLE);
    m_lBottomButtonsLayout.setVisibility(View.VISIBLE);
    m_responseLayout.setVisibility(View.VISIBLE);
    m_attachmentImage.setVisibility(View.VISIBLE);
    TextView titleTV = (TextView) getView().findViewById(R.id.attachment_title_tv);
    LinearLayout mResponsesTitle = (LinearLayout) getView().findViewById(R.id.details_response_title_layout);

    titleTV.setVisibility(View.VISIBLE);
    mResponsesTitle.setVisibility(View.VISIBLE);

    if (m_DetailActivity != null) {
      m_DetailActivity.goFullScreen(false);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void videoFullScreen(int or) {
    // Portrait keeps the info header, and landscape hides it. The other content is hidden, and the
    // video container takes the full width, with the screen height in landscape and the current
    // video height in portrait.
    m_bFullScreen = true;
    DisplayMetrics display_metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

    if (or == Configuration.ORIENTATION_PORTRAIT) {
      m_lInfoHeader.setVisibility(View.VISIBLE);
    } else {
      m_lInfoHeader.setVisibility(View.GONE);
    }

    m_lBottomButtonsLayout.setVisibility(View.GONE);
    m_responseLayout.setVisibility(View.GONE);
    m_attachmentImage.setVisibility(View.GONE);

    LinearLayout.LayoutParams mAttachmentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mAttachmentLayoutParams.setMargins(0 , 0 , 0 , 0);
    m_attachmentLayout.setLayoutParams(mAttachmentLayoutParams);
    TextView titleTV = (TextView) getView().findViewById(R.id.attachment_title_tv);
    LinearLayout mResponsesTitle = (LinearLayout) getView().findViewById(R.id.details_response_title_layout);

    titleTV.setVisibility(View.GONE);
    mResponsesTitle.setVisibility(View.GONE);

    LinearLayout mInternalLayout = (LinearLayout) getActivity().findViewById(R.id.attachment_internal_container);
    mInternalLayout.setBackground(null);
    mInternalLayout.setPadding(0, 0, 0, 0);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mInternalLayout.getLayoutParams();
    layoutParams.topMargin = 0;
    layoutParams.leftMargin = 0;
    layoutParams.rightMargin = 0;
    layoutParams.width = display_metrics.widthPixels;
    if (or == Configuration.ORIENTATION_LANDSCAPE) {
      layoutParams.height = display_metrics.heightPixels;
    } else {
      layoutParams.height = m_VideoView.getHeight();
    }
    mInternalLayout.setLayoutParams(layoutParams);

    if (or == Configuration.ORIENTATION_PORTRAIT) {
      mInternalLayout.setBackgroundColor(0x00000000);
    } else {
      mInternalLayout.setBackgroundColor(Color.BLACK);
    }

    // video orientation
    try {
      // A ratio of zero or less returns here, before the video view is resized and before
      // DetailActivity is told to go full screen.
      if(m_VideoRatio <= 0.0f) return;
      RelativeLayout.LayoutParams videoViewRL = (RelativeLayout.LayoutParams) m_VideoView.getLayoutParams();
      // Portrait fits the width: a 1080 px screen with ratio 1.778 gives 1080x607. Landscape fits
      // the height: 1080 px tall gives 1920x1080.
      if (Configuration.ORIENTATION_PORTRAIT == or) {
        // portrait
        videoViewRL.width = (display_metrics.widthPixels);
        videoViewRL.height = (int) (videoViewRL.width / m_VideoRatio);
        Log.d("MCALL","Aspect ratio ("+m_VideoRatio+") videoview portrait = "+videoViewRL.width+"x"+videoViewRL.height);
      } else {
        // landscape
        videoViewRL.height = (display_metrics.heightPixels);
        videoViewRL.width = (int) (videoViewRL.height * m_VideoRatio);
        Log.d("MCALL","Aspect ratio ("+m_VideoRatio+") videoview landscape = "+videoViewRL.width+"x"+videoViewRL.height);
      }
      videoViewRL.leftMargin = 0;
      videoViewRL.topMargin = 0;
      m_VideoView.setLayoutParams(videoViewRL);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (m_DetailActivity != null) {
      m_DetailActivity.goFullScreen(true);
    }
  }

  private void setVideoSize() {
    // Holder height is the video display width divided by the ratio, and half that outside
    // DetailActivity. A 1080 px width at the starting ratio of 1.0 gives 1080, or 540 in another
    // host.
    LinearLayout videoView = (LinearLayout)getActivity().findViewById(R.id.attachment_internal_container);
    ViewGroup.LayoutParams videViewHolderLayoutParams = videoView.getLayoutParams();
    if (m_DetailActivity != null) {
      videViewHolderLayoutParams.height = (int) (Utils.getvideoDisplayWidth(getActivity()) / m_VideoRatio);
    } else {
      videViewHolderLayoutParams.height = (int) (Utils.getvideoDisplayWidth(getActivity()) / 2 / m_VideoRatio);
    }
    videoView.setLayoutParams(videViewHolderLayoutParams);
  }

  private void openFirefox(String url) {
    // Explicit launcher intent for one browser component, with the link both as intent data and as
    // a "--url=" argument.
    Intent i = new Intent(Intent.ACTION_MAIN, null);

    i.addCategory(Intent.CATEGORY_LAUNCHER);

    i.setComponent(new ComponentName("org.mozilla.firefox", "org.mozilla.firefox.App"));
    i.setAction("org.mozilla.gecko.BOOKMARK");

    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    i.putExtra("args", "--url=" + url);
    i.setData(Uri.parse(url));

    startActivity(i);
  }

  /**
   * The video is stopped and must be started again through startPlayingUri. Audio is only paused,
   * so startPlayingAudio resumes it where it stopped.
   */
  public void stopPlayers() {
    Log.d("MCALL","Check if video view or audio is playing");
    if (m_VideoView != null && m_VideoView.isPlaying()) {
      Log.d("MCALL", "Stop playing video");
      m_VideoView.stopPlayback();
    }

    if(mAudioPlayer != null && mAudioPlayer.isPlaying()) {
      mAudioPlayer.pause();
    }
  }

  @Override
  public void onDestroy() {
    Log.d("MCALL","DetailFragment (onDestroy) - "+m_msgRecord);
    // Ends the sequence loop at its next check, stops the players, then releases the audio player
    // so it is not used after destruction.
    stopLoadingPictures();
    stopPlayers();
    if (mAudioPlayer != null) {
      mAudioPlayer.release();
      mAudioPlayer = null;
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Acts only while video plays: full screen is laid out again for the new orientation, and
    // inline video gets its holder resized.
    if (m_VideoView != null && m_VideoView.isPlaying()) {
      if (m_bFullScreen) {
        videoFullScreen(newConfig.orientation);
      } else {
        setVideoSize();
      }
    }
  }

  public synchronized void stopLoadingPictures() {
    // Synchronized with canLoadPicture so the loop thread sees the change. A loop asleep finishes
    // its current interval before it exits.
    NApplication.DO_CAMSEQ = false;
    m_bLoadPictures = false;
  }

  private synchronized boolean canLoadPicture() {
    return m_bLoadPictures;
  }

  public void init() {
    // Redraws from the stored record; it needs both the record and the view to exist.
    updateDetail(m_msgRecord);
  }

  private void doColoringForHBA() {

    // Colours the bottom bar with the HBA open-task header colour and turns every button label
    // black.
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

  /**
   * Static, so it is shared by every instance. The comment dialog's picture button sets it,
   * setPictureFileUri replaces it, and opening a new comment dialog clears it.
   */
  private static Uri m_lastAttachmentImageFile;
  public static void setPictureFileUri(Uri fileUri) {
    m_lastAttachmentImageFile = fileUri;
  }

  @Override
  public void startActivity(Intent i) {
    // Every startActivity call in this class goes through here. Outside DetailActivity,
    // NApplication.doNotSendToBackground is called before the launch.
    if(m_DetailActivity == null) {
      NApplication.doNotSendToBackground();
    }
    super.startActivity(i);
  }
}
