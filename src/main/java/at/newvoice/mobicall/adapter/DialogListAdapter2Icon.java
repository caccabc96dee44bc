/*
 * Turns parallel arrays of labels and two optional sets of drawable resource IDs into list rows,
 * each showing a text and up to two icons. The constructor decodes every image up front into
 * bitmap arrays. Where alreadyLoaded or alreadyLoaded2 finds the same resource ID at a position
 * scanned earlier, that position's Bitmap is shared. getView then only binds the precomputed
 * bitmaps by position, so each non-null image array must be at least as long as the label array.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;

public class DialogListAdapter2Icon extends BaseAdapter
{
    private LayoutInflater m_layoutInflater;
    private String [] m_strings;
    private int    [] m_imgIDs;
    private int    [] m_secondimgIDs;
    private Context    context;

    /**
     * Decoded bitmaps indexed like m_imgIDs. It is null when no first-icon IDs were given, and
     * getView then hides the first icon.
     */
    private Bitmap[] m_images;
    private Bitmap[] m_images2;

    public DialogListAdapter2Icon(Context context, String [] strings, int [] imgIDs, int [] imgIDs2)
    {
        this.context    = context;
        this.m_strings = strings;
        this.m_imgIDs  = imgIDs;
        this.m_secondimgIDs  = imgIDs2;
        m_layoutInflater = LayoutInflater.from(context);

        if(m_imgIDs != null)
        {
            m_images    = new Bitmap[m_imgIDs.length];
            for(int i = 0; i < m_imgIDs.length; i++)
            {
                // Looks back for an identical resource ID so that a duplicate shares the bitmap
                // already decoded at that position instead of being decoded again.
                int index = alreadyLoaded(m_imgIDs[i], i);

                if(index != -1)
                {
                    m_images[i] = m_images[index];
                }
                else
                {
                    m_images[i] = BitmapFactory.decodeResource(this.context.getResources(), m_imgIDs[i]);
                }
            }
        }

        //Same reuse of already decoded bitmaps for the second image
        if(m_secondimgIDs != null) {
            m_images2 = new Bitmap[m_secondimgIDs.length];
            for (int i = 0; i < m_secondimgIDs.length; i++) {
                int index = alreadyLoaded2(m_secondimgIDs[i], i);

                if (index != -1) {
                    m_images2[i] = m_images2[index];
                } else {
                    m_images2[i] = BitmapFactory.decodeResource(this.context.getResources(), m_secondimgIDs[i]);
                }
            }
        }
    }

    /**
     * Returns the nearest position below currID whose ID equals resID, scanning down to position
     * 1, or -1 if none matches. With IDs {A, B, B}, currID 2 checks position 1, finds B and
     * returns 1, so position 2 reuses that bitmap. Relies on m_imgIDs being set and on the lower
     * slots of m_images being filled already.
     */
    public int alreadyLoaded(int resID, int currID)
    {
        //first pic can't be on a previous position
        if(currID == 0) {
            return -1;
        }

        for (int i = currID - 1; i > 0; i--)
        {
            if(m_imgIDs[i] == resID) return i;
        }

        return -1;
    }
    /**
     * Same lookup as alreadyLoaded over m_secondimgIDs. It also logs the array length on every
     * call past position 0.
     */
    public int alreadyLoaded2(int resID, int currID) {
        //first pic can't be on a previous position
        if(currID == 0) {
            return -1;
        }
        L.d("DEBUG", "m_secondimgIDs.length= " + m_secondimgIDs.length);
        for (int i = currID - 1; i > 0; i--) {
            if (m_secondimgIDs[i] == resID) return i;
        }

        return -1;
    }



    @Override
    public int getCount()
    {
        // The label array alone decides the row count, and a null array gives an empty list.
        if(m_strings != null) return m_strings.length;
        return 0;
    }

    @Override
    public String getItem(int position)
    {
        return m_strings[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Only new rows are inflated and get their view lookups cached in a ViewHolder tag;
        // recycled rows reuse the holder stored in their tag.
        if (convertView == null)
        {
            convertView = m_layoutInflater.inflate(R.layout.list_dialog_2icon, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.list_dialog_message);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_dialog_icon);
            holder.icon2 = (ImageView) convertView.findViewById(R.id.list_dialog_icon2);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.text.setText(m_strings[position]);//setting the text ..

        //image stuff
        if(m_images != null)
        {
            holder.icon.setImageBitmap(m_images[position]);
        }
        else
        {
            // With no first-icon images, the icon is removed from the layout rather than left as
            // empty space.
            holder.icon.setVisibility(ImageView.GONE);
        }

        // second pic
        if(m_images2 != null) {
            holder.icon2.setImageBitmap(m_images2[position]);
        } else {
            holder.icon2.setVisibility(ImageView.GONE);
        }

        return convertView;
    }


    static class ViewHolder
    {
        TextView  text;
        ImageView icon;
        ImageView icon2;
    }

}
