/*
 * Backs a list view with a list of Bluetooth devices that the caller supplies and keeps. addDevice
 * appends a device unless an equal one is already present. getView fills a stock two-line row with
 * the device's name and address. getDevice and getItem return null for a position outside the
 * list, while getView reads the list directly.
 */
package at.newvoice.mobicall.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the BLE button scan list, one row per device found (name and address); a device found
 * again is not listed twice.
 */
public class BleButtonDeviceAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * This is the caller's list itself, not a copy, so changes made through either side are seen
     * by both.
     */
    private final ArrayList<BluetoothDevice> mDevices;

    public BleButtonDeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        mContext = context;
        mDevices = devices;
    }

    /**
     * Duplicates are found with contains, that is BluetoothDevice.equals. Nothing here calls
     * notifyDataSetChanged, so the view refreshes only when the caller does so.
     */
    public void addDevice(BluetoothDevice device) {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public BluetoothDevice getDevice(int position) {
        // Example: with three devices, positions 0 to 2 return a device, while -1 or 3 return
        // null.
        return position >= 0 && position < mDevices.size() ? mDevices.get(position) : null;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; since addDevice only appends, a listed device keeps its
        // id.
        return position;
    }

    @SuppressLint("MissingPermission")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered, otherwise inflates the stock two-line layout,
        // whose text1 and text2 take name and address.
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = mDevices.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
