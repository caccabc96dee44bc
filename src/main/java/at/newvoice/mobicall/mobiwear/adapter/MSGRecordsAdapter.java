/*
 * Feeds a wearable list with one row per record from a shared vector. onCreateViewHolder inflates
 * the message_tag layout into a ViewHolder that caches its child views, and onBindViewHolder fills
 * those views from the record at the given position. The record chooses its status icon using the
 * default shared preferences. The vector is held by reference, so the item count and content
 * follow whatever the holder of that vector changes.
 */
package at.newvoice.mobicall.mobiwear.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import ch.newvoice.mobicall.util.StringUtils;

import java.util.Vector;

/**
 * This adapter is for providing the data and type of visual elements to be used for each item.
 * It needs to override an onCreateViewHolder, onBindViewHolder and getItemCount to be working.
 */
public final class MSGRecordsAdapter extends WearableListView.Adapter {

    /**
     * Created from the constructor's context; its context is also used to format the date string
     * during binding.
     */
    private final LayoutInflater mInflater;

    /**
     * List of records in this list
     */
    private Vector<MSGRecord> mRecords;

    /**
     * Default preferences, passed to each record at bind time to pick its status icon.
     */
    private SharedPreferences mSharedPreferences;

    public MSGRecordsAdapter(Vector<MSGRecord> records, Context context) {
        mInflater = LayoutInflater.from(context);
        mRecords = records;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout parameters from XML are not applied
        // here.
        return new ViewHolder(mInflater.inflate(R.layout.message_tag, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        MSGRecord rec = mRecords.get(position);


        viewHolder.icon.setBackgroundResource(rec.getStatusIconResource(mSharedPreferences));
        viewHolder.title.setText(rec.getTitle());
        viewHolder.message.setText(rec.getShortMessage());
        viewHolder.date.setText(StringUtils.createDateTimeString(mInflater.getContext(), rec.getTimeStamp()));

        // Both branches set visibility because holders are recycled; without the else branch, a
        // reused row would keep the unread marker of an earlier record.
        if(rec.hasUnreadReport())
        {
            viewHolder.top_left_icon.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.top_left_icon.setVisibility(View.GONE);
        }

        // Any value other than 1 or 2, such as 0, hides the final status indicator.
        int rs = rec.getResultStatus();

        // 1 = accepted, 2 = rejected
        if(rs == 1)
        {
            viewHolder.final_alr_status.setImageResource(R.drawable.accepted_small);
            viewHolder.final_alr_status.setVisibility(View.VISIBLE);
        }
        else if(rs == 2)
        {
            viewHolder.final_alr_status.setImageResource(R.drawable.rejected_small);
            viewHolder.final_alr_status.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.final_alr_status.setVisibility(View.GONE);
        }

        // Stores the position on the row view so that code which receives only the view can find
        // the record index.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    /**
     * The ViewHolder used by {@link MSGRecordsAdapter}. Provides references to the Views which make
     * up a list tag.
     */
    public static class ViewHolder extends WearableListView.ViewHolder {
        public ImageView icon;
        public ImageView top_left_icon;
        public ImageView final_alr_status;
        public TextView title;
        public TextView message;
        public TextView date;
        public TextView text;
        public RelativeLayout layout;

        /**
         * Looks up the child views once per inflation so that binding does not repeat the
         * findViewById calls.
         */
        public ViewHolder(View itemView) {
            super(itemView);


            icon = (ImageView)itemView.findViewById(R.id.recrods_icon);
            top_left_icon = (ImageView)itemView.findViewById(R.id.small_notif_icon);
            final_alr_status = (ImageView)itemView.findViewById(R.id.small_finalstatus_icon);
            layout = (RelativeLayout)itemView.findViewById(R.id.record_layout);
            title = (TextView)itemView.findViewById(R.id.recrods_tag_title);
            message = (TextView)itemView.findViewById(R.id.recrods_tag_message);
            date = (TextView)itemView.findViewById(R.id.records_tag_date);

        }
    }
}
