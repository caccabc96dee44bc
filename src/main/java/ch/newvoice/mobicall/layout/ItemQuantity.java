/*
 * Horizontal row, built entirely in code, that shows an item name, a plus image, the current
 * quantity and a minus image. Clicking plus raises the count. Clicking minus lowers it but never
 * below zero. Each effective click rewrites the quantity text right away, so the view and the
 * field stay in step. The count starts at 1, and getQuantity returns it together with the ID and
 * name given at construction.
 */
package ch.newvoice.mobicall.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.newvoice.mobicall.R;

public class ItemQuantity extends LinearLayout {
    private TextView m_tvItemName;
    /**
     * Starts at 1, so a fresh row shows "1"; the constructor renders this value before any click.
     */
    private int m_iItemQuantity = 1;
    private TextView m_tvItemQuantity;
    private ImageView m_ivDecrease;
    private ImageView m_ivIncrease;
    /**
     * Never displayed; it is only stored so getItemID can return it.
     */
    private String m_sItemID;
    private String m_sItemName;

    public ItemQuantity(Context context, String fitmName, String fitmID) {
        super(context);

        this.setOrientation(LinearLayout.HORIZONTAL);
        // The row fills its parent's width and wraps its height; each child later gets its own
        // params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        m_sItemID = fitmID;
        m_tvItemName = new TextView(context);
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        m_tvItemName.setLayoutParams(lp);
        m_tvItemName.setGravity(Gravity.CENTER);
        m_tvItemName.setPadding(5, 5, 0, 0);
        // The size is in raw pixels, so 30 px does not scale with screen density as sp or dp units
        // would.
        m_tvItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX,30);
        m_tvItemName.setText(fitmName);
        m_sItemName = fitmName;

        m_ivIncrease = new ImageView(context);
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        m_ivIncrease.setLayoutParams(lp);
        m_ivIncrease.setPadding(5, 5, 0, 0);
        m_ivIncrease.setImageResource(R.drawable.more);

        m_tvItemQuantity = new TextView(context);
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        m_tvItemQuantity.setLayoutParams(lp);
        m_tvItemQuantity.setGravity(Gravity.CENTER);
        m_tvItemQuantity.setPadding(5, 5, 0, 0);
        m_tvItemQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,30);
        m_tvItemQuantity.setText(Integer.toString(m_iItemQuantity));

        m_ivDecrease = new ImageView(context);
        lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        m_ivDecrease.setLayoutParams(lp);
        m_ivDecrease.setPadding(5, 5, 0, 0);
        m_ivDecrease.setImageResource(R.drawable.less);

        // No upper bound is applied here, unlike the decrease handler below.
        m_ivIncrease.setOnClickListener(view -> {
            m_iItemQuantity++;
            m_tvItemQuantity.setText(Integer.toString(m_iItemQuantity));
        });

        m_ivDecrease.setOnClickListener(view -> {
            // Keeps the count at zero or above: from 1 a click gives 0, and a click at 0 changes
            // neither the field nor the text.
            if (m_iItemQuantity > 0) {
                m_iItemQuantity--;
                m_tvItemQuantity.setText(Integer.toString(m_iItemQuantity));
            }
        });

        // Child order sets the left-to-right order (name, plus, quantity, minus), so the plus icon
        // sits before the number.
        addView(m_tvItemName);
        addView(m_ivIncrease);
        addView(m_tvItemQuantity);
        addView(m_ivDecrease);
    }

    /**
     * Returns the live count as last changed by clicks, which may be 0.
     */
    public int getQuantity() {
        return m_iItemQuantity;
    }

    public String getItemID() {
        return m_sItemID;
    }

    public String getItemName(){
        return m_sItemName;
    }
}
