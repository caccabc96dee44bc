/*
 * Supplies rows of text with optional icons for a dialog list. The constructor loads each drawable
 * once, reusing the instance already loaded when the same resource id appears at an earlier index.
 * getView binds the string and drawable at the same position and reuses rows through a ViewHolder
 * tag. Without image ids, the image view is left untouched.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import at.newvoice.mobicall.R;

public class DialogListAdapter extends BaseAdapter {

    static class ViewHolder {
        TextView text;
        ImageView image;
    }

    /**
     * Parallel to the image ids: getView indexes m_images by string position, so when ids are
     * given there must be at least as many as strings.
     */
    private final String[] m_strings;
    private final int[] m_imgIDs;

    private final LayoutInflater m_layoutInflater;
    private Drawable[] m_images;

    public DialogListAdapter(Context context, String[] strings, int[] resIds) {
        m_strings = strings;
        m_imgIDs = resIds;

        m_layoutInflater = LayoutInflater.from(context);

        if (m_imgIDs != null) {
            m_images = new Drawable[m_imgIDs.length];

            for (int i = 0; i < m_imgIDs.length; i++) {
                // A match makes both rows share one Drawable instance.
                int id = alreadyLoaded(m_imgIDs[i], i);
                if (id != -1) {
                    m_images[i] = m_images[id];
                } else {
                    m_images[i] = ResourcesCompat.getDrawable(context.getResources(), m_imgIDs[i], null); // load item Drawable
                    // Bounds are set to the drawable's intrinsic size.
                    m_images[i].setBounds(0, 0, m_images[i].getIntrinsicWidth(), m_images[i].getIntrinsicHeight());
                }
            }
        }

    }

    /**
     * Scans earlier indices downward but stops before index 0, so a repeat of the first id is
     * loaded again; with ids {A, B, A}, index 2 checks only index 1 and loads A afresh.
     */
    private int alreadyLoaded(int imgID, int currIdx) {
        if (currIdx == 0) return -1;

        for (int i = currIdx - 1; i > 0; i--)
            if (m_imgIDs[i] == imgID)
                return i;

        return -1;
    }

    @Override
    public int getCount() {
        return m_strings.length;
    }

    @Override
    public String getItem(int position) {
        return m_strings[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            // Passing the parent with false applies the row layout's params without attaching the
            // view, which the ListView does itself.
            convertView = m_layoutInflater.inflate(R.layout.list_dialog, parent,
                    false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView
                    .findViewById(R.id.list_dialog_message);
            holder.image = (ImageView) convertView.findViewById(R.id.list_dialog_image);

            convertView.setTag(holder);
        } else {
            // get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(m_strings[position]);

        if (m_images != null) {
            holder.image.setImageDrawable(m_images[position]);
        }

        return convertView;
    }
}
