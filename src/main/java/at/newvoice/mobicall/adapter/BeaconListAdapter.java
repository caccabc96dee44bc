/*
 * Feeds a ListView with one row per scanned beacon, showing name, color swatch, identifiers,
 * signal values and, when known, battery level. Rows are recycled: each inflated row carries a
 * ViewHolder in its tag, so later binds skip the view lookups. The detail flag and the beacon list
 * are read only inside getView, so changes made through switchDetailedView or setBeacons appear
 * only when the list redraws its rows.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.format.NVBeacon;
import at.newvoice.mobicall.beacon.format.NVEddystoneBeacon;
import at.newvoice.mobicall.beacon.format.NViBeacon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BeaconListAdapter extends BaseAdapter {

    private Context mContext = null;
    /**
     * Starts empty so getCount returns 0 before setBeacons is called.
     */
    private ArrayList<NVBeacon> mBeaconList = new ArrayList<>();
    /**
     * Keeps up to two decimals and drops trailing zeros: 3.14159 gives "3.14", 2.0 gives "2".
     */
    private DecimalFormat mRound = new DecimalFormat("#.##");
    private boolean mDetailedView = true;

    public BeaconListAdapter(Context context) {
        mContext = context;
    }

    public void switchDetailedView(){
        // XOR with true flips the flag, so true becomes false and back again.
        mDetailedView ^= true;
    }

    public boolean isDetailedView(){
        return mDetailedView;
    }

    public void setBeacons(ArrayList<NVBeacon> beaconList) {
        // Keeps the caller's list object itself, so later changes to that list show up on the next
        // redraw.
        mBeaconList = beaconList;
    }

    public int getCount() {
        return mBeaconList.size();
    }

    public NVBeacon getItem(int position) {
        // A position at or past the end yields null, and getView then returns the row without
        // binding any data.
        if(mBeaconList.size() > position){
            return mBeaconList.get(position);
        }
        else{
            return null;
        }
    }

    public long getItemId(int position) {
        // The position itself serves as the id, so ids do not follow a beacon when the list is
        // replaced or reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup container) {
        final NVBeacon currentBeacon = getItem(position);
        final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // Fresh rows are inflated without attaching them to the container, since the ListView adds
        // them itself, and the holder is cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_beacon, container, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        if (currentBeacon != null) {

            // Color.parseColor throws IllegalArgumentException if the stored color string cannot
            // be parsed; the beacon's default is white.
            holder.tvColor.setBackgroundColor(Color.parseColor(currentBeacon.getBeaconColor()));
            String btName = currentBeacon.getBluetoothName();
            // getBluetoothName returns null for missing or non-ASCII names, so the name is cleared
            // when there is no usable one.
            if(btName != null && !btName.isEmpty()) {
                holder.txtName.setText(btName);
            }
            else {
                holder.txtName.setText("");
            }
            holder.layDetailView.setVisibility(mDetailedView ? View.VISIBLE : View.GONE);

            holder.txtManufacturer.setText(currentBeacon.getManufacturerName());
            holder.txtBeaconID.setText(currentBeacon.getId1().toString());
            holder.txtBeaconMAC.setText(currentBeacon.getBluetoothAddress());
            // Restores the label text the layout was inflated with, because an NVEddystoneBeacon
            // bound earlier to this recycled row replaced it with the namespace label.
            holder.txtBeaconIDHolder.setText(holder.idLabel);

            if(currentBeacon instanceof NViBeacon) {
                // NViBeacon rows show the second and third identifiers as major and minor values.
                holder.txtMajorMinor.setText(mContext.getString(R.string.beacon_major) + " " +
                        currentBeacon.getIdentifier(1) + "    " + mContext.getString(R.string.beacon_minor) + " " +
                        currentBeacon.getIdentifier(2));
            }
            else if(currentBeacon instanceof NVEddystoneBeacon) {
                holder.txtBeaconIDHolder.setText(mContext.getString(R.string.beacon_namespaceid));
                // NVEddystoneBeacon rows reuse the same line for the instance id, which is the
                // second identifier.
                holder.txtMajorMinor.setText(mContext.getString(R.string.beacon_instanceid) + " " + currentBeacon.getIdentifier(1));
            }

            holder.txtBeaconTX.setText(currentBeacon.getTxPower() + " dBm");
            holder.txtBeaconDistance.setText(mRound.format(currentBeacon.getDistance()) + " meters");
            holder.txtBeaconRSSI.setText(currentBeacon.getRssi() + " dB");

            int batteryLevel = currentBeacon.getBatteryPercentage();
            // A negative level, such as the default of -1, means there is no battery data, so the
            // whole battery block is hidden.
            if(batteryLevel >= 0) {
                holder.layoutBattery.setVisibility(View.VISIBLE);
                holder.batteryProgress.setProgress(batteryLevel);
                holder.tvbatteryProgress.setText(mContext.getString(R.string.beacon_battery) + " " + batteryLevel + "%");
            }
            else{
                holder.layoutBattery.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Looks up each child view once per inflated row; idLabel records the ID label's initial text
     * so it can be put back when the row is reused.
     */
    private ViewHolder createViewHolder(View view){
        ViewHolder holder = new ViewHolder();
        
        holder.txtName = (TextView) view.findViewById(R.id.txtName);
        holder.txtManufacturer = (TextView) view.findViewById(R.id.txtManufacturer);
        holder.txtBeaconID = (TextView) view.findViewById(R.id.txtBeaconID);
        holder.txtBeaconIDHolder = (TextView) view.findViewById(R.id.txtID);
        holder.idLabel = holder.txtBeaconIDHolder.getText();
        holder.txtBeaconMAC = (TextView) view.findViewById(R.id.txtBeaconMAC);
        holder.txtMajorMinor = (TextView) view.findViewById(R.id.txtMajorMinor);
        holder.txtBeaconRSSI = (TextView) view.findViewById(R.id.txtBeaconRSSI);
        holder.txtBeaconTX = (TextView) view.findViewById(R.id.txtBeaconTX);
        holder.txtBeaconDistance = (TextView) view.findViewById(R.id.txtBeaconDistance);
        holder.layoutBattery = (RelativeLayout) view.findViewById(R.id.layoutBattery);
        holder.batteryProgress = (ProgressBar) view.findViewById(R.id.batteryProgress);
        holder.tvbatteryProgress = (TextView) view.findViewById(R.id.tvbatteryProgress);
        holder.layDetailView = (LinearLayout) view.findViewById(R.id.detailView);
        holder.tvColor = (TextView) view.findViewById(R.id.colorTV);

        return holder;
    }

    private static class ViewHolder{

        TextView txtName;
        TextView txtManufacturer;
        TextView txtBeaconID;
        TextView txtBeaconIDHolder;
        TextView txtBeaconMAC;
        TextView txtMajorMinor;
        TextView txtBeaconRSSI;
        TextView txtBeaconTX;
        TextView txtBeaconDistance;
        TextView tvbatteryProgress;
        TextView tvColor;

        CharSequence idLabel;

        RelativeLayout layoutBattery;
        LinearLayout layDetailView;
        ProgressBar batteryProgress;

    }
}
