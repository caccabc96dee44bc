package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.model.PresencePersonStatusModel;
import at.newvoice.mobicall.model.PresenceStatusTypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter over the caller's own status list; the constructor keeps the reference, so sorting in
 * notifyDataSetChanged reorders the caller's list too.
 */
public class PresenceDialogAdapter extends BaseAdapter {

    private final LayoutInflater m_layoutInflater;
    private final ArrayList<PresencePersonStatusModel> mPersonStatuses;
    private final ArrayList<PresenceStatusTypeModel> mStatusTypeModels;
    /**
     * One background tint per status number 0 to 11; statuses from 12 upwards fall back to white
     * in getView.
     */
    private final int[] colors = new int[12];

    public PresenceDialogAdapter(Context context,
                                 ArrayList<PresencePersonStatusModel> personStatuses,
                                 ArrayList<PresenceStatusTypeModel> statusTypeModels) {
        // Safe before the fields below are assigned, because the array is created by its field
        // initializer before the constructor body runs.
        initializeColors();

        m_layoutInflater = LayoutInflater.from(context);
        this.mPersonStatuses = personStatuses;
        this.mStatusTypeModels = statusTypeModels;
    }

    /**
     * The number of items in the list is determined by the number of person statuses.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        // A null status list shows as an empty list instead of failing.
        return mPersonStatuses != null ? mPersonStatuses.size() : 0;
    }

    /**
     * Returns the person status at the specified position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public PresencePersonStatusModel getItem(int position) {
        return mPersonStatuses.get(position);
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {

            convertView = m_layoutInflater.inflate(R.layout.presence_list_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.personName = (TextView) convertView.findViewById(R.id.tvPresencePersonName);
            holder.personStatus = (TextView) convertView.findViewById(R.id.tvPresencePersonStatus);
            holder.rootElement = (LinearLayout) convertView.findViewById(R.id.lnPresenceRootListItem);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {

            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.personName.setText(mPersonStatuses.get(position).getPersonName());

        holder.personStatus.setText(getStatusTextFromNumber(mPersonStatuses.get(position).getPersonStatus()));
        // Status numbers at or past the end of the tint table get plain white, so new status
        // numbers never index past the array.
        if (mPersonStatuses.get(position).getPersonStatus() >= colors.length) {
            holder.rootElement.setBackgroundColor(Color.WHITE);
        } else {
            holder.rootElement.setBackgroundColor(colors[mPersonStatuses.get(position).getPersonStatus()]);
        }

        return convertView;
    }

    /**
     * Linear search; the first type with a matching number wins. No match, or no type list, gives
     * an empty label.
     */
    private String getStatusTextFromNumber(int number){

        String text = "";

        if (mStatusTypeModels != null) {
            for (int i = 0; i < mStatusTypeModels.size(); i++) {
                if (number == mStatusTypeModels.get(i).getNumber()) {
                    text = mStatusTypeModels.get(i).getIdentifier();
                    break;
                }
            }
        }

        return text;
    }

    static class ViewHolder {
        TextView personName;
        TextView personStatus;
        LinearLayout rootElement;
    }

    private void initializeColors() {
        // Alpha 25 of 255 is about 10% opacity, so each tint only lightly shades the row. Statuses
        // 0 and 1 share the same green.
        colors[0] = Color.argb(25, 0, 255, 0);
        colors[1] = Color.argb(25, 0, 255, 0);
        colors[2] = Color.argb(25, 255, 255, 0);
        colors[3] = Color.argb(25, 204, 0, 204);
        colors[4] = Color.argb(25, 255, 127, 0);
        colors[5] = Color.argb(25, 127, 127, 0);
        colors[6] = Color.argb(25, 0, 255, 255);
        colors[7] = Color.argb(25, 255, 127, 255);
        colors[8] = Color.argb(25, 0, 0, 255);
        colors[9] = Color.argb(25, 76, 76, 0);
        colors[10] = Color.argb(25, 0, 76, 76);
        colors[11] = Color.argb(25, 76, 0, 76);
    }

    /**
     * Orders by status number, then by name using case-sensitive String order, so equal statuses
     * list alphabetically.
     */
    private final Comparator<PresencePersonStatusModel> statusThanNameComparator = (first, second) -> {

        Integer s1 = first.getPersonStatus();
        Integer s2 = second.getPersonStatus();
        int sComp = s1.compareTo(s2);

        if (sComp != 0) {
            return sComp;
        }

        String n1 = first.getPersonName();
        String n2 = second.getPersonName();
        return n1.compareTo(n2);
    };

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (mPersonStatuses != null) {
            // The sort runs after the base class has notified observers, and it reorders the list
            // in place.
            Collections.sort(mPersonStatuses, statusThanNameComparator);
        }
    }
}
