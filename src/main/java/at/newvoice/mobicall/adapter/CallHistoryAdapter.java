/*
 * Binds saved call records to list rows that show direction and answer-state icons, the start
 * time, the duration, and the destination with an optional display name. getCount and getItem
 * delegate to the CallHistory, and getView reuses row views through a ViewHolder stored in the
 * view tag. add appends a call and persists the whole history at once. Item ids are plain
 * positions.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.Call;
import at.newvoice.mobicall.records.CallHistory;

import ch.newvoice.mobicall.util.StringUtils;

import java.text.SimpleDateFormat;

/**
 * Adapter for listView to show {@link at.newvoice.mobicall.records.CallHistory}
 */
public class CallHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private CallHistory mCallHistory;

    private static class ViewHolder {
        public ImageView imgCallStatus;
        public ImageView imgCallSubstatus;
        public TextView txtCallStartDate;
        public TextView txtCallDest;
        public TextView txtCallDuration;
    }

    /**
     * Constructor
     *
     * @param ctx         Context
     * @param callHistory List of calls
     */
    public CallHistoryAdapter(Context ctx, CallHistory callHistory) {
        mContext = ctx;
        mCallHistory = callHistory;
    }

    @Override
    public int getCount() {
        return mCallHistory.getCount();
    }

    @Override
    public Call getItem(int i) {
        return mCallHistory.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The id equals the position, so ids shift whenever calls are inserted ahead of a row.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        Call callRecord = getItem(i);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // With a null root, the layout_* attributes on the item layout's root are ignored.
            convertView = inflater.inflate(R.layout.list_item_call_record, null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // if record is null, it can't be shown
        if (callRecord == null) {
            // The row is returned without binding, so a recycled row keeps the data it was last
            // bound to.
            return convertView;
        }

        int callStatusDrawableId;
        // The substatus defaults to the end-call icon; only answered calls switch it to the call
        // icon.
        int callSubstatusId = R.drawable.ic_action_end_call;
        switch (callRecord.getCallStatus()) {
            case NV_CALL_INCOMING_UNANSWERED:
                callStatusDrawableId = R.drawable.ic_call_missed_holo_dark;
                break;
            case NV_CALL_OUTGOING_UNANSWERED:
                callStatusDrawableId = R.drawable.ic_call_outgoing_holo_dark;
                break;
            case NV_CALL_INCOMING_ANSWERED:
                // With no break here, an answered incoming call sets the call substatus and then
                // falls into the rejected case, taking its incoming status icon.
                callSubstatusId = R.drawable.ic_action_call;
            case NV_CALL_INCOMING_REJECTED:
                callStatusDrawableId = R.drawable.ic_call_incoming_holo_dark;
                break;
            case NV_CALL_OUTGOING_ANSWERED:
                callStatusDrawableId = R.drawable.ic_call_outgoing_holo_dark;
                callSubstatusId = R.drawable.ic_action_call;
                break;
            default:
                callSubstatusId = 0;
                callStatusDrawableId = 0;
                break;
        }
        viewHolder.imgCallStatus.setImageResource(callStatusDrawableId);
        viewHolder.imgCallSubstatus.setImageResource(callSubstatusId);

        // A new formatter is created for each row, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        viewHolder.txtCallStartDate.setText(simpleDateFormat.format(callRecord.getCallStart()));

        int callDuration = callRecord.getCallDuration();
        // A zero or negative duration clears the field, which also stops a recycled row from
        // showing an older duration.
        if (callDuration > 0) {
            String strCallDur = mContext.getString(R.string.sip_call_duration) + " " + StringUtils.secondsToTimeString
                    (callDuration);
            viewHolder.txtCallDuration.setText(strCallDur);
        } else {
            viewHolder.txtCallDuration.setText("");
        }
        // Add display name in brackets after the destination if there is one
        if (callRecord.getDisplayName().isEmpty()) {
            viewHolder.txtCallDest.setText(callRecord.getDestination());
        } else {
            viewHolder.txtCallDest.setText(callRecord.getDestination()
                    + " (" + callRecord.getDisplayName() + ")");
        }

        return convertView;
    }

    /**
     * Looks up the child views once per inflated row, so recycled rows skip findViewById.
     */
    private ViewHolder createViewHolder(View convertView) {
        ViewHolder res = new ViewHolder();
        res.imgCallStatus = (ImageView) convertView.findViewById(R.id.ivCallState);
        res.imgCallSubstatus = (ImageView) convertView.findViewById(R.id.ivCallSubState);
        res.txtCallStartDate = (TextView) convertView.findViewById(R.id.txtCallStartDate);
        res.txtCallDest = (TextView) convertView.findViewById(R.id.txtDestination);
        res.txtCallDuration = (TextView) convertView.findViewById(R.id.txtDuration);
        return res;
    }


    /**
     * Add a new Call to CallHistory
     * @param data Call data
     */
    public void add(Call data) {
        mCallHistory.addCall(data);
        mCallHistory.saveCalls();
    }
}
