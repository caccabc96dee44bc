/*
 * Lists key/value properties of an open task, one property name and value per row, through a
 * recycled ViewHolder. The Vector is held by reference, and each notifyDataSetChanged sorts it in
 * place by ascending property index. The constructor does not sort, so rows keep the given order
 * until the first notification.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.OpenTaskPropertiesModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class OpenTaskPropertiesAdapter extends BaseAdapter {

    private Vector<OpenTaskPropertiesModel> mOpenTaskProperties;
    private LayoutInflater m_layoutInflater;

    public OpenTaskPropertiesAdapter(Context context, Vector<OpenTaskPropertiesModel> openTaskProperties) {
        m_layoutInflater = LayoutInflater.from(context);
        this.mOpenTaskProperties = openTaskProperties;
    }

    @Override
    public int getCount() {
        // A null property list shows as an empty list.
        if (mOpenTaskProperties != null) return mOpenTaskProperties.size();
        return 0;
    }

    @Override
    public OpenTaskPropertiesModel getItem(int position) {
        return mOpenTaskProperties.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = m_layoutInflater.inflate(R.layout.list_item_open_task_properties, parent, false);
            holder = new ViewHolder();
            holder.key = convertView.findViewById(R.id.tvPropertyKey);
            holder.value = convertView.findViewById(R.id.tvPropertyValue);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.key.setText(mOpenTaskProperties.get(position).getPropertyName());
        holder.value.setText(mOpenTaskProperties.get(position).getPropertyValue());

        return convertView;
    }

    private Comparator<OpenTaskPropertiesModel> sortByIndex = new Comparator<OpenTaskPropertiesModel>() {

        @Override
        public int compare(OpenTaskPropertiesModel s1, OpenTaskPropertiesModel s2) {
            // Sorts ascending by getIndex(). Indexes 3 and 1 give Integer.valueOf(3).compareTo(1)
            // = 1, so the property with index 1 comes first.
            int index1 = s1.getIndex();
            int index2 = s2.getIndex();

            //ascending order
            return Integer.valueOf(index1).compareTo(index2);

        }
    };

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Sorting mutates the caller's Vector, so its order changes for the owner as well.
        if (mOpenTaskProperties != null) Collections.sort(mOpenTaskProperties, sortByIndex);
    }

    static class ViewHolder {
        TextView key;
        TextView value;
    }
}
