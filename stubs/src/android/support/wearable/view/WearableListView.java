/*
 * Stand-in for the wearable support library's WearableListView (com.google.android.support:wearable is not
 * served): a vertical list (androidx RecyclerView) whose tapped item goes to the ClickListener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WearableListView extends RecyclerView {
    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private ClickListener clickListener;
    private boolean greedyTouchMode;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setGreedyTouchMode(boolean greedy) {
        // Stored but never read, so greedy touch mode has no effect in this stub.
        greedyTouchMode = greedy;
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Any tapped child reaches onClick; onTopEmptyRegionClick is never called here.
        child.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick((ViewHolder) getChildViewHolder(v));
        });
    }
}
