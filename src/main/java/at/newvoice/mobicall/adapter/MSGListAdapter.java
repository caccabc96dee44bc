/*
 * Binds message records from a shared Vector into list rows. Each row shows a status icon, title,
 * short message, a date or live validity countdown, small report and final-status markers, a
 * priority or record-defined background, and an escalation counter. When built with
 * showLatestEscalation, a row shows the newest escalation of its record, taken from the
 * application's records owner. The date text still comes from the record stored at that position.
 * Rows are recycled through a ViewHolder that also keeps the row's running countdown timer, which
 * is cancelled each time the row is bound again.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.util.Vector;

public class MSGListAdapter extends BaseAdapter
{
    /**
     * Held by reference, not copied, so the row count and contents follow whatever the owner puts
     * in it.
     */
    private final Vector<MSGRecord> mRecords;
    private final Context m_context;
    private final boolean mShowLatestEscalation;

    public MSGListAdapter(Vector<MSGRecord> rl, Context c, boolean showLatestEscalation)
    {
        this.mRecords = rl;
        m_context = c;
        mShowLatestEscalation = showLatestEscalation;
    }

    @Override
    public int getCount()
    {
        return mRecords.size();
    }

    @Override
    public MSGRecord getItem(int position)
    {
        return mRecords.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        parent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.message_tag, parent, false);
            holder = createAndSetHolder(convertView);


        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Guards against the position falling outside the Vector; in that case the row is returned
        // with its old content untouched.
        if (mRecords != null && position < mRecords.size()) {

            MSGRecord r = mRecords.get(position);

            if (r == null) {
                L.w("NULL entry in mRecords! This is a bug.");
                return convertView;
            }

            // Computed from the stored record before any escalation swap, so the shown time and
            // the countdown's fallback text belong to the stored record.
            final String originalDateTimeString = StringUtils.createDateTimeString(m_context, r.getTimeStamp());

            if (mShowLatestEscalation) {
                //replace with newest if needed
                r = NApplication.CONTEXT.getRecordsOwner().getLatestEscalation(r);
            }

            holder.icon.setBackgroundResource(r.getStatusIconResource(NApplication.getApplicationSharedPreferences()));
            holder.title.setText(r.getTitle());

            holder.message.setText(r.getShortMessage());

            // A recycled row may still be running a timer for its previous record, whose ticks
            // would keep overwriting this row's date text; it is stopped before rebinding.
            if (holder.timer != null) holder.timer.cancel();

            // A countdown runs only for unanswered records, and only while the special HBA
            // features are off; otherwise the plain date is shown.
            if (r.isUnAnswered() && !Utils.areSpecialHBAFeaturesEnabled()) {
                // Remaining validity in ms. For example, an end time 90000 ms ahead gives a
                // 90-second timer ticking once a second, while zero or less shows the date at
                // once.
                long countDown = r.getValidEndTimeStamp() - System.currentTimeMillis();
                if (countDown > 0) {
                    holder.timer = new CountDownTimer(countDown, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Minutes are counted in total, without an hours part. For example,
                            // 125000 ms shows "2 min 5 sec", and 3725000 ms shows "62 min 5
                            // sec".
                            int seconds = (int) (millisUntilFinished / 1000) % 60;
                            long minutes = millisUntilFinished / (1000 * 60);
                            holder.date.setText(m_context.getResources().getString(R.string.valid_until) + ": " + minutes + " min " + seconds + " sec");
                        }

                        @Override
                        public void onFinish() {
                            // When validity runs out, the row falls back to showing the record's
                            // date.
                            holder.date.setText(originalDateTimeString);
                        }
                    }.start();

                } else {
                    holder.date.setText(originalDateTimeString);
                }


            } else {
                holder.date.setText(originalDateTimeString);
            }

            //small icon for an unread report
            if (r.hasUnreadReport()) {
                holder.top_left_icon.setVisibility(View.VISIBLE);
            } else {
                holder.top_left_icon.setVisibility(View.GONE);
            }


            //small final status icon: 1 = accepted, 2 = rejected
            int finalStatus = r.getResultStatus();
            if (finalStatus == 1) {
                holder.final_alr_status.setImageResource(R.drawable.accepted_small);
                holder.final_alr_status.setVisibility(View.VISIBLE);
            } else if (finalStatus == 2) {
                holder.final_alr_status.setImageResource(R.drawable.rejected_small);
                holder.final_alr_status.setVisibility(View.VISIBLE);
            } else {
                holder.final_alr_status.setVisibility(View.GONE);
            }

            //set font size
            holder.title.setTextAppearance(m_context, r.getTitleFontSize());
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.title.setTextColor(r.getTitleTextColor());
            holder.message.setTextAppearance(m_context, r.getMessageFontSize());
            holder.message.setTextColor(r.getMessageTextColor());

            updateBackgroundColor(holder, r);

            updateEscalationCounter(holder, r);

            convertView.setDrawingCacheBackgroundColor(m_context.getResources().getColor(android.R.color.transparent));

        }
        else{
            L.w("No records available! Seems like a bug?");
        }

        return convertView;
    }

    /**
     * Looks up each row view once and stores the holder as the row's tag; the holder's text field
     * is not assigned here.
     */
    private ViewHolder createAndSetHolder(View convertView) {
        ViewHolder holder;
        holder = new ViewHolder();
        holder.icon = convertView.findViewById(R.id.recrods_icon);
        holder.top_left_icon = convertView.findViewById(R.id.small_notif_icon);
        holder.final_alr_status = convertView.findViewById(R.id.small_finalstatus_icon);
        holder.layout = convertView.findViewById(R.id.record_layout);
        holder.title = convertView.findViewById(R.id.recrods_tag_title);

        holder.message = convertView.findViewById(R.id.recrods_tag_message);

        holder.date = convertView.findViewById(R.id.records_tag_date);
        holder.escalationLn = convertView.findViewById(R.id.records_escalation_ln);
        holder.escalationTv = convertView.findViewById(R.id.records_tag_escalation);
        convertView.setTag(holder);
        return holder;
    }

    private void updateBackgroundColor(ViewHolder holder, MSGRecord r) {
        // Unread records take their priority color only while the special HBA features are off.
        // getPrio() indexes the priorityColorArray resource, so it must lie within that array.
        if (r.isUnread() && !Utils.areSpecialHBAFeaturesEnabled()) {
            // color depends on priority for user
            int[] colorArray = m_context.getResources().getIntArray(R.array.priorityColorArray);
            holder.layout.setBackgroundColor(colorArray[r.getPrio()]);
        } else {
            holder.layout.setBackgroundColor(r.getBackgroundColor());
        }
    }

    private void updateEscalationCounter(ViewHolder holder, MSGRecord r) {
        // The escalation container is shown for any escalation record, but the number only from 1
        // upward. A counter of 0 shows the container with the number hidden.
        if (r.isEscalation()) {
            holder.escalationLn.setVisibility(View.VISIBLE);
            String escStr = r.getEscalationCounter() + "";
            if (r.getEscalationCounter() < 1) {
                holder.escalationTv.setVisibility(View.GONE);
            } else {
                holder.escalationTv.setVisibility(View.VISIBLE);
                holder.escalationTv.setText(escStr);
            }
        } else {
            holder.escalationLn.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }


    static class ViewHolder
    {
        public ImageView icon;
        public ImageView top_left_icon;
        public ImageView final_alr_status;
        public RelativeLayout layout;
        public TextView title;
        public TextView message;
        public TextView date;
        public LinearLayout escalationLn;
        public TextView text;
        public TextView escalationTv;

        /**
         * Countdown for the record this row currently shows; null until the row's first countdown
         * starts.
         */
        CountDownTimer timer;
    }
}
