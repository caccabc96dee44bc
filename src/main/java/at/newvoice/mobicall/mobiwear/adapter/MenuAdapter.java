package at.newvoice.mobicall.mobiwear.adapter;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.R;

import java.util.List;

/**
 * This adapter is for providing the data and type of visual elements to be used for each item.
 * It needs to override an onCreateViewHolder, onBindViewHolder and getItemCount to be working.
 */
public final class MenuAdapter extends WearableListView.Adapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Kept by reference, so changes to the list show up once the adapter is notified.
     */
    private List<MenuItem> mDataset;

    // Get the context and receive the list item tags to be used for tags
    public MenuAdapter(Context context, List<MenuItem> dataset) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataset = dataset;
    }

    //This method inflates the layout to be used for each list view
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the list sizes the row itself.
        return new ItemViewHolder(mInflater.inflate(R.layout.menu_item, null));
    }


    //This method connects the data objects (list items) with the visual elemets (UI) to be shown in the screen
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        // Retrieve the widgets
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        TextView textView = itemHolder.textView;
        ImageView imgView = itemHolder.imgView;

        // Get the list item tag
        MenuItem tag = mDataset.get(position);

        // Set the used resources (Text, icon or bitmaps depending on the view type that you have implemented)
        textView.setText(tag.title);
        // iconRes must be a valid drawable resource id.
        imgView.setImageResource(tag.iconRes);

        // Set the position tag as the holder tag
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    /**
     * Holds the title and icon views so each bind skips the findViewById lookups.
     */
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        private ImageView imgView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // find the widgets
            textView = (TextView) itemView.findViewById(R.id.name);
            imgView = (ImageView) itemView.findViewById(R.id.icon);
        }
    }
}
