/*
 * Shows open tasks, held as message records, newest first, using the same row layout as the
 * message list. The adapter sorts the caller's Vector in place by descending timestamp, once at
 * construction and again on every notifyDataSetChanged, so the caller sees the new order too. Rows
 * bind the title, full message, date, status icon and record background through a recycled
 * ViewHolder.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class OpenTaskListAdapter extends BaseAdapter {

    private final Vector<MSGRecord> mOpenTaskList;
    private final Context mContext;

    public OpenTaskListAdapter(Vector<MSGRecord> openTaskList, Context context) {
        this.mOpenTaskList = openTaskList;
        this.mContext = context;


        // The comparator field is already set at this point, because instance field initializers
        // run before the constructor body.
        adjustSorting();
    }

    @Override
    public int getCount() {
        return mOpenTaskList.size();
    }

    @Override
    public MSGRecord getItem(int position) {
        return mOpenTaskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        parent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.message_tag, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.recrods_icon);
            holder.layout = convertView.findViewById(R.id.record_layout);
            holder.title = convertView.findViewById(R.id.recrods_tag_title);
            holder.message = convertView.findViewById(R.id.recrods_tag_message);
            holder.date = convertView.findViewById(R.id.records_tag_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MSGRecord r = mOpenTaskList.get(position);

        if (r == null) {
            L.e("Task MISSING! BUG! Aborted.");
            return convertView;
        }
        holder.title.setText(r.getTitle());
        holder.message.setText(r.getMessage());
        // The date is only written for positive timestamps. Otherwise the date is left empty.
        if (r.getTimeStamp() > 0L) {
            holder.date.setText(StringUtils.createDateTimeString(mContext, r.getTimeStamp()));
        } else {
            holder.date.setText("");
        }
        holder.icon.setBackgroundResource(r.getStatusIconResource(NApplication.getApplicationSharedPreferences()));
        holder.icon.setVisibility(View.VISIBLE);
        holder.title.setTypeface(null, Typeface.BOLD);

        holder.layout.setBackgroundColor(r.getBackgroundColor());

        convertView.setDrawingCacheBackgroundColor(Color.WHITE);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every data-change notification re-sorts the shared Vector by timestamp, in place.
        adjustSorting();
    }

    /**
     * Synchronized on the adapter, so sorts started through this adapter do not overlap.
     */
    private synchronized void adjustSorting() {
        Collections.sort(mOpenTaskList, timeStampComparator);

    }

    // newest task first
    private final Comparator<MSGRecord> timeStampComparator = (lhs, rhs) -> {
        long obj1 = lhs.getTimeStamp();
        long obj2 = rhs.getTimeStamp();
        // The arguments are swapped to sort in descending order. lhs 100 and rhs 200 give
        // Long.compare(200, 100) = 1, which places the 200 record first.
        return Long.compare(obj2, obj1);
    };

    static class ViewHolder {
        public ImageView icon;
        public RelativeLayout layout;
        public TextView title;
        public TextView message;
        public TextView date;

    }
}
