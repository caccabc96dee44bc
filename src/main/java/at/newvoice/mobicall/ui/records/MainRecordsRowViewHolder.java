/*
 * Binds one row of the records list to a layout that holds both a record section and a
 * launched-alarm section, showing one and hiding the other. bind resets to the record section,
 * cancels any running countdown, then wires clicks by row type: records get click and long-click,
 * launched alarms only the cancel button. In the root view a record row shows its latest
 * escalation, and unanswered records can get a per-second countdown to their validity end.
 * Launched alarm rows show a progress view while processing, otherwise an outcome icon and text.
 */
package at.newvoice.mobicall.ui.records;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.alarmLaunching.LaunchedAlarm;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

/**
 * Holds the views for the alarm list items in the event "page".
 */
class MainRecordsRowViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView date;
    public TextView text;
    public TextView escalationTv;
    public TextView alarmText;
    public TextView alarmDate;

    //alarm record views
    public ImageView icon;
    public ImageView topLeftIcon;
    public ImageView finalStatusIcon;
    public TextView message;
    public ImageView alarmIconView;
    public Button alarmCancelButton;
    public LinearLayout escalationLn;
    public View recordRoot;
    public View alarmRoot;
    public View alarmProgressView;
    /**
     * Holds the countdown started by the last record bind, so the next bind of this recycled
     * holder can cancel it before it overwrites another row's date.
     */
    CountDownTimer timer;

    private final Context context;

    public MainRecordsRowViewHolder(View view) {
        super(view);

        context = view.getContext();

        // record views
        recordRoot = view.findViewById(R.id.record_layout);
        icon = view.findViewById(R.id.recrods_icon);
        topLeftIcon = view.findViewById(R.id.small_notif_icon);
        finalStatusIcon = view.findViewById(R.id.small_finalstatus_icon);
        title = view.findViewById(R.id.recrods_tag_title);
        message = view.findViewById(R.id.recrods_tag_message);
        date = view.findViewById(R.id.records_tag_date);

        escalationLn = view.findViewById(R.id.records_escalation_ln);
        escalationTv = view.findViewById(R.id.records_tag_escalation);

        // launched alarm views
        alarmRoot = view.findViewById(R.id.alarm_layout);
        alarmProgressView = view.findViewById(R.id.alarm_progress);
        alarmIconView = view.findViewById(R.id.alarm_icon);
        alarmText = view.findViewById(R.id.alarm_message);
        alarmDate = view.findViewById(R.id.alarm_date);
        alarmCancelButton = view.findViewById(R.id.alarm_cancel_button);

    }

    public void bind(MainRecordsRow row, boolean isRoot, IOnRecordClickListener clickListener, MainRecordLongClickListener longClickListener, IOnCancelLaunchedAlarmClickListener cancelAlarmClickListener) {
        // Holders are recycled, so each bind first resets to the record layout;
        // bindToLaunchedAlarm flips it back for alarm rows.
        recordRoot.setVisibility(View.VISIBLE);
        alarmRoot.setVisibility(View.GONE);

        // record
        cleanUpForRecordRow();

        // setup depending on type
        if (row.type == MainRecordsRow.RowType.LAUNCHED_ALARM) {
            // Clearing both listeners keeps a recycled holder from carrying the record click
            // handlers of its previous row.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);

            if (cancelAlarmClickListener != null) {
                alarmCancelButton.setOnClickListener(v -> {
                    cancelAlarmClickListener.onCancelLaunchedAlarmClicked(row.alarm);
                });
            }

            bindToLaunchedAlarm(row.alarm);

        } else {
            itemView.setOnClickListener(v -> {
                if (clickListener != null) {
                    // The second argument is true outside the root view, where the list is showing
                    // escalations.
                    clickListener.onRecordClicked(row.record, !isRoot);
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.onRecordLongClicked(row.record);
                    // Returning true consumes the long press so no plain click follows; without a
                    // listener, false lets the event continue.
                    return true;
                }
                return false;
            });

            bindToRecord(row.record, isRoot);
        }
    }

    private void cleanUpForRecordRow() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void bindToRecord(MSGRecord gotRecord, boolean isRoot) {
        final String dateTimeString = StringUtils.createDateTimeString(context, gotRecord.getTimeStamp());
        // In the root view the row displays the latest escalation from the records owner, while
        // the date text still uses the original record's time stamp.
        MSGRecord displayedRecord = gotRecord;
        if (isRoot)
            displayedRecord = NApplication.CONTEXT.getRecordsOwner().getLatestEscalation(gotRecord);

        icon.setBackgroundResource(displayedRecord.getStatusIconResource(NApplication.getApplicationSharedPreferences()));
        title.setText(displayedRecord.getTitle());
        message.setText(displayedRecord.getShortMessage());

        // A countdown runs only for unanswered records when Utils.areSpecialHBAFeaturesEnabled()
        // is false and the validity end is still ahead; otherwise the formatted date is shown.
        if (displayedRecord.isUnAnswered() && !Utils.areSpecialHBAFeaturesEnabled()) {
            long remainingDeliveryTimeLong = displayedRecord.getValidEndTimeStamp() - System.currentTimeMillis();

            if (remainingDeliveryTimeLong > 0) {
                // Ticks every 1000 ms. onFinish puts the date back so the row does not stay at its
                // last countdown value.
                timer = new CountDownTimer(remainingDeliveryTimeLong, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Minutes are counted in total, without an hours part. For example,
                        // 125,400 ms gives 125 s, shown as "2 min 5 sec", and 3,725,000 ms shows
                        // "62 min 5 sec".
                        int remainingSeconds = (int) (millisUntilFinished / 1000) % 60;
                        long remainingMinutes = millisUntilFinished / (60 * 1000);
                        date.setText(context.getResources().getString(R.string.valid_until) + ": " + remainingMinutes + " min " + remainingSeconds + " sec");
                    }

                    @Override
                    public void onFinish() {
                        date.setText(dateTimeString);
                    }
                };
                timer.start();
            } else {
                date.setText(dateTimeString);
            }
        } else {
            date.setText(dateTimeString);
        }

        if (displayedRecord.hasUnreadReport()) {
            topLeftIcon.setVisibility(View.VISIBLE);
        } else {
            topLeftIcon.setVisibility(View.GONE);
        }

        // Any result status other than 1 or 2 hides the icon, so a recycled holder does not keep
        // the previous row's status image.
        int finalStatus = displayedRecord.getResultStatus();
        if (finalStatus == 1) { // success
            finalStatusIcon.setImageResource(R.drawable.accepted_small);
            finalStatusIcon.setVisibility(View.VISIBLE);
        } else if (finalStatus == 2) { // fail
            finalStatusIcon.setImageResource(R.drawable.rejected_small);
            finalStatusIcon.setVisibility(View.VISIBLE);
        } else { // other or in progress
            finalStatusIcon.setVisibility(View.GONE);
        }

        // Bold is set after setTextAppearance so the title stays bold whatever style the
        // appearance applies.
        title.setTextAppearance(context, displayedRecord.getTitleFontSize());
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(displayedRecord.getTitleTextColor());
        message.setTextAppearance(context, displayedRecord.getMessageFontSize());
        message.setTextColor(displayedRecord.getMessageTextColor());

        updateBackgroundColor(displayedRecord);
        updateEscalationCounter(displayedRecord);
    }

    /**
     * @see MSGRecord#getBackgroundColor()
     */
    private void updateBackgroundColor(MSGRecord record) {
        // Unread records take a color from priorityColorArray indexed directly by priority; for
        // example, priority 2 takes the third entry.
        if (record.isUnread() && !Utils.areSpecialHBAFeaturesEnabled()) { // priority colors only for "classic" mode
            int resourceID = R.array.priorityColorArray;
            int[] colors = context.getResources().getIntArray(resourceID);
            itemView.setBackgroundColor(colors[record.getPrio()]);
        } else {
            itemView.setBackgroundColor(record.getBackgroundColor());
        }
    }

    /**
     * Sets escalation message on view.
     */
    private void updateEscalationCounter(MSGRecord record) {
        // special handling for escalations
        if (!record.isEscalation()) {
            escalationLn.setVisibility(View.GONE);
        } else {
            // An escalation shows its counter only when it is above zero; the text is set even
            // while hidden.
            escalationLn.setVisibility(record.getEscalationCounter() > 0 ? View.VISIBLE : View.GONE);
            escalationTv.setText("" + record.getEscalationCounter());
        }
    }

    private void bindToLaunchedAlarm(LaunchedAlarm alarm) {
        recordRoot.setVisibility(View.GONE);
        alarmRoot.setVisibility(View.VISIBLE);

        // In a processing state the progress view replaces the icon. The cancel button appears
        // only in STARTED and is hidden once the first request is sent.
        alarmProgressView.setVisibility(alarm.state.isProcessingState() ? View.VISIBLE : View.GONE);
        alarmIconView.setVisibility(alarm.state.isProcessingState() ? View.GONE : View.VISIBLE);

        alarmDate.setText(StringUtils.createDateTimeString(context, alarm.launchTimeStamp));

        alarmCancelButton.setVisibility(alarm.state == LaunchedAlarm.State.STARTED ? View.VISIBLE : View.GONE);

        switch (alarm.state) {
            // STARTED and FIRST_REQUEST_SENT share the sending text and set no icon image.
            case STARTED:
            case FIRST_REQUEST_SENT: {
                alarmText.setText(R.string.records_menu_launchalarm_sending);
                break;
            }
            case SUCCESS: {
                alarmIconView.setImageResource(R.drawable.btn_ok_n);
                alarmText.setText(R.string.records_menu_launchalarm_sent);
                break;
            }
            case FAILED: {
                alarmIconView.setImageResource(R.drawable.btn_no_n);
                alarmText.setText(R.string.records_menu_launchalarm_sent_error);
                break;
            }
            case CANCELED: {
                alarmIconView.setImageResource(R.drawable.alarm_canceled);
                alarmText.setText(R.string.records_menu_launchalarm_canceled);
                break;
            }
        }
    }
}
