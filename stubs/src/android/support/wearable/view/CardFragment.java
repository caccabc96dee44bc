/* Stand-in for the wearable support library's CardFragment (not served): a card with an icon, a title and a text at the page's foot. */
package android.support.wearable.view;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardFragment extends Fragment {
    private static final String KEY_TITLE = "CardFragment_title";
    private static final String KEY_TEXT = "CardFragment_text";
    private static final String KEY_ICON = "CardFragment_icon";

    public static CardFragment create(CharSequence title, CharSequence text, int iconRes) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        if (title != null) args.putCharSequence(KEY_TITLE, title);
        if (text != null) args.putCharSequence(KEY_TEXT, text);
        if (iconRes != 0) args.putInt(KEY_ICON, iconRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The card here is a plain vertical LinearLayout with fixed colors and text sizes that never
     * scrolls or expands. The library's CardFragment puts its content in a CardFrame inside a
     * CardScrollView, where a long text can be scrolled or expanded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout card = new LinearLayout(inflater.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(pad);
        card.setBackground(bg);
        if (args.containsKey(KEY_ICON)) {
            ImageView icon = new ImageView(inflater.getContext());
            icon.setImageResource(args.getInt(KEY_ICON));
            card.addView(icon, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        }
        if (args.containsKey(KEY_TITLE)) {
            TextView title = new TextView(inflater.getContext());
            title.setText(args.getCharSequence(KEY_TITLE));
            title.setTextColor(Color.BLACK);
            title.setTextSize(16);
            card.addView(title);
        }
        if (args.containsKey(KEY_TEXT)) {
            TextView text = new TextView(inflater.getContext());
            text.setText(args.getCharSequence(KEY_TEXT));
            text.setTextColor(Color.DKGRAY);
            text.setTextSize(14);
            card.addView(text);
        }
        FrameLayout page = new FrameLayout(inflater.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(pad, pad, pad, pad);
        page.addView(card, lp);
        return page;
    }
}
