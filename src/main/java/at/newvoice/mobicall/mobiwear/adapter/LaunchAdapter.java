package at.newvoice.mobicall.mobiwear.adapter;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.mobiwear.view.LaunchItemView;
import at.newvoice.mobicall.records.MSGLaunchables;

import java.util.Vector;

/**
 * Lists launch entries and shows each one's KEY. The list is kept by reference, so changes to it
 * show up once the adapter is notified.
 */
public class LaunchAdapter extends WearableListView.Adapter
{

    private final Context context;
    private final Vector<MSGLaunchables.Launch> litems;

    public LaunchAdapter(Context context, Vector<MSGLaunchables.Launch> items) {
        this.context = context;
        this.litems = items;
    }

    // Create new views for list items
    // (invoked by the WearableListView's layout manager)
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        // Inflate our custom layout list item
        return new WearableListView.ViewHolder(new LaunchItemView(context));
    }

    // Replace contents of the list item view
    // (invoked by the WearableListView's layout manager)
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder,
                                 int position) {
        // retrieve the item view
        LaunchItemView itemLayoutView = (LaunchItemView)holder.itemView;
        // retrieve the TextView
        TextView contactTextView = (TextView) itemLayoutView.findViewById(R.id.title);

        // The position must be below litems.size(). The layout manager only asks within
        // getItemCount().
        MSGLaunchables.Launch contact = litems.get(position);

        // replace text contents
        contactTextView.setText(contact.KEY);
    }

    // Return the size of your dataset
    // (invoked by the WearableListView's layout manager)
    @Override
    public int getItemCount() {
        return litems.size();
    }

}
