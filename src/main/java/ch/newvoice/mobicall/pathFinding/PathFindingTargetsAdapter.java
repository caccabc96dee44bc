/*
 * Shows search results as a RecyclerView list with one text row per target and reports taps to a
 * listener. update() swaps in a new list and redraws all rows, and every bind attaches a click
 * handler for that row's target.
 */
package ch.newvoice.mobicall.pathFinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of search results.
 */

class PathFindingTargetsAdapter
        extends RecyclerView.Adapter<PathFindingTargetsAdapter.RowHolder> {

    /**
     * Holds the very list passed to update(); it is never null and starts empty.
     */
    private List<PathFindingTarget> targetList = new ArrayList<>();
    private final PathFindingTargetsAdapterListener listener;

    public PathFindingTargetsAdapter(PathFindingTargetsAdapterListener listener) {
        this.listener = listener;
    }

    public void update(List<PathFindingTarget> data) {
        // Null clears the list, and notifyDataSetChanged() rebinds every row because no finer
        // change information is given.
        targetList = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_pathfinding_target, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder rowHolder, int position) {
        PathFindingTarget entry = targetList.get(position);
        rowHolder.bind(entry);
        // Set again on every bind because a recycled holder shows a different target; the lambda
        // captures this position's target.
        rowHolder.itemView.setOnClickListener(v -> listener.onTargetSelected(entry));
    }

    @Override
    public int getItemCount() {
        return targetList.size();
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;

        public RowHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.target_name);
        }

        public void bind(PathFindingTarget entry) {
            // Underscores are shown as spaces, so "Room_12" is displayed as "Room 12".
            nameTextView.setText(entry.name.replace("_", " "));
        }
    }

    interface PathFindingTargetsAdapterListener {
        void onTargetSelected(PathFindingTarget target);
    }
}
