/*
 * Fills a list of message records for choosing among several alarms, highlighting the row at the
 * focused index given at construction. Each row shows the title, the time and a priority badge
 * whose shape background is recolored from the priority color array. getItem returns null and
 * getItemId returns 0 for every position.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;

import java.util.Vector;

public class MultiAlarmAdapter extends BaseAdapter {

    private final Context mContext;
    private final Vector<MSGRecord> mRecords;
    private final int mFocusedIndex;

    public MultiAlarmAdapter(Context context, Vector<MSGRecord> records, int focusedIndex) {
        mContext = context;
        mRecords = records;
        mFocusedIndex = focusedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final MSGRecord singleItem = mRecords.get(position);
        if(row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.multiple_alarms_list_item, parent, false);
        }
        //set selected background, otherwise fully transparent white
        row.setBackgroundColor(mFocusedIndex == position ? mContext.getResources().getColor(R.color.Mobi_Blue): 0x00FFFFFF);

        // color depends on priority for user
        int[] colorArray = mContext.getResources().getIntArray(R.array.priorityColorArray);

        //UI Elements
        TextView mPriorityTv = row.findViewById(R.id.multiple_alarms_priority_tv);
        // No holder is used, so the views are looked up again on every bind.
        TextView mAlarmTitleTv = row.findViewById(R.id.multiple_alarms_title);
        TextView mAlarmDateTimeTv = row.findViewById(R.id.multiple_alarms_time);

        // set data
        mAlarmTitleTv.setText(singleItem.getTitle());

        mAlarmDateTimeTv.setText(singleItem.getTime(mContext));
        // The cast needs the badge background to be a GradientDrawable, and getPrio() must be a
        // valid index into the priority color array.
        GradientDrawable bgShape = (GradientDrawable)mPriorityTv.getBackground();
        bgShape.setColor(colorArray[singleItem.getPrio()]);
        return row;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
