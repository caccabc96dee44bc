/*
 * Builds and shows the rows of the records list, mixing received records with locally launched
 * alarms. Every state change, whether the unread filter, the sorting, or switching between the
 * root and escalation views, goes through refresh. refresh rebuilds the whole row list from the
 * records owner and the alarm launcher, diffs it against the current rows, and dispatches the
 * changes. The list that gets built depends first on whether an escalation root is set, then on
 * the unread filter. Click, long-click and cancel listeners are kept here and handed to each view
 * holder on bind, together with whether the root view is showing.
 */
package at.newvoice.mobicall.ui.records;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.RecordUtils;
import at.newvoice.mobicall.alarmLaunching.LaunchedAlarm;
import at.newvoice.mobicall.records.MSGRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The listing of alarms in the event "page".
 *
 */
public class MainRecordsListAdapter extends RecyclerView.Adapter<MainRecordsRowViewHolder> {

    private IOnRecordClickListener recordClickListener;
    private MainRecordLongClickListener recordLongClickListener;
    private IOnCancelLaunchedAlarmClickListener cancelAlarmClickListener;
    /**
     * When non-null, the list shows this root record and its escalations instead of the root list;
     * isShowingEscalations and the isRoot flag given to view holders both come from it.
     */
    private MSGRecord shownEscalations = null;
    private boolean unreadOnlyOnRoot = false;
    private boolean sortUp = false;
    private MainListSorting sorting = MainListSorting.INITIAL;

    private final ArrayList<MainRecordsRow> rows = new ArrayList<>();

    public void setOnRecordClickListener(IOnRecordClickListener listener) {
        this.recordClickListener = listener;
    }

    public void setOnRecordLongClickListener(MainRecordLongClickListener listener) {
        this.recordLongClickListener = listener;
    }

    public void setOnCancelAlarmClickListener(IOnCancelLaunchedAlarmClickListener cancelAlarmClickListener) {
        this.cancelAlarmClickListener = cancelAlarmClickListener;
    }

    /**
     * Returns early when the value is unchanged, so no needless rebuild runs. The filter only
     * matters in the root view, because an escalation root takes precedence in createNewRowsList.
     */
    public void setShowUnreadRecordsOnlyOnRoot(boolean showUnreadOnly) {
        if (this.unreadOnlyOnRoot == showUnreadOnly)
            return;
        this.unreadOnlyOnRoot = showUnreadOnly;
        refresh();
    }

    public void showRoot() {
        shownEscalations = null;
        refresh();
    }

    /**
     * Always refreshes, even when neither value changed.
     */
    public void setSorting(MainListSorting sorting, boolean sortUp) {
        this.sorting = sorting;
        this.sortUp = sortUp;
        refresh();
    }

    public void showEscalations(MSGRecord rootRecord) {
        shownEscalations = rootRecord;
        refresh();
    }

    public boolean isShowingEscalations() {
        return shownEscalations != null;
    }

    /**
     * The new list is built before the diff, and rows is replaced only after dispatchUpdatesTo,
     * because the callback reads the old contents from rows. Swapping first would make DiffUtil
     * compare the new list with itself.
     */
    public void refresh() {
        List<MainRecordsRow> nuRows = createNewRowsList();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return rows.size();
            }

            @Override
            public int getNewListSize() {
                return nuRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                MainRecordsRow oldRow = rows.get(oldItemPosition);
                MainRecordsRow newRow = nuRows.get(newItemPosition);
                return MainRecordsRow.isSameItem(oldRow, newRow);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                MainRecordsRow oldRow = rows.get(oldItemPosition);
                MainRecordsRow newRow = nuRows.get(newItemPosition);
                // isSameContent returns false for every pair, so each matched row is reported as
                // changed and rebound.
                return MainRecordsRow.isSameContent(oldRow, newRow);
            }
        });
        result.dispatchUpdatesTo(this);
        rows.clear();
        rows.addAll(nuRows);
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.setScrollBarStyle(RecyclerView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public MainRecordsRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_item_main, parent, false);
        return new MainRecordsRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MainRecordsRowViewHolder holder, int position) {
        // isRoot is true only when no escalation root is set. The view holder uses it to show a
        // root record's latest escalation and to tell the click listener whether the row counts as
        // an escalation.
        boolean isRoot = shownEscalations == null;
        holder.bind(rows.get(position), isRoot, recordClickListener, recordLongClickListener, cancelAlarmClickListener);
    }


    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * The escalation view wins over the unread filter, which applies only when no escalation root
     * is set.
     */
    private List<MainRecordsRow> createNewRowsList() {
        if (shownEscalations != null) {
            return createEscalationsList(shownEscalations);
        } else if (unreadOnlyOnRoot) {
            return createUnreadOnlyRootList();
        } else {
            return createUnfilteredRootList();
        }
    }

    private List<MainRecordsRow> createUnfilteredRootList() {
        ArrayList<MainRecordsRow> rows = new ArrayList<>();

        // alarms including escalations
        for (MSGRecord alarm : NApplication.CONTEXT.getRecordsOwner().getAllRecordsAndAllEscalations()) {
            rows.add(MainRecordsRow.createRecordRow(alarm));
        }

        // launched alarms (only show in certain sorting mode)
        if (sorting == MainListSorting.INITIAL || sorting == MainListSorting.RECEIVED || sorting == MainListSorting.TYPE) {
            for (LaunchedAlarm alarm : NApplication.CONTEXT.getAlarmsLauncher().getAlarmHistory()) {
                rows.add(MainRecordsRow.createLaunchedAlarmRow(alarm));
            }
        }

        sortMainList(rows);

        return rows;
    }

    /**
     * Unlike the other two builders, this list is not sorted. Unread active records come first, in
     * the order the records owner returns them, followed by launched alarms whose state is still
     * processing.
     */
    private List<MainRecordsRow> createUnreadOnlyRootList() {
        ArrayList<MainRecordsRow> rows = new ArrayList<>();
        // unread active alarms
        for (MSGRecord alarm : NApplication.CONTEXT.getRecordsOwner().getAllActiveUnreadAlarms()) {
            rows.add(MainRecordsRow.createRecordRow(alarm));
        }
        // launched alarms still going
        for (LaunchedAlarm alarm : NApplication.CONTEXT.getAlarmsLauncher().getAlarmHistory()) {
            if (alarm.state.isProcessingState()) {
                rows.add(MainRecordsRow.createLaunchedAlarmRow(alarm));
            }
        }
        return rows;
    }

    private List<MainRecordsRow> createEscalationsList(MSGRecord record) {
        ArrayList<MainRecordsRow> rows = new ArrayList<>();
        // The root record is added first, but sortMainList then reorders it among its escalations
        // by the same rules.
        rows.add(MainRecordsRow.createRecordRow(record)); // add root record
        for (MSGRecord escalation : NApplication.CONTEXT.getRecordsOwner().getEscalations(record.getJobId())) {
            rows.add(MainRecordsRow.createRecordRow(escalation));
        }

        sortMainList(rows);

        return rows;
    }

    /**
     * Sort the list according to setting.
     */
    private void sortMainList(ArrayList<MainRecordsRow> rows) {
        // Every comparator first applies RecordUtils.priorityCompareHelper, whose result is never
        // inverted, and sortUp flips only the secondary key. Example: with sortUp false, two
        // equal-priority rows received at 1000 and 2000 give -(-1) = 1, so the newer row comes
        // first.
        Comparator<MainRecordsRow> comparator = null;

        switch (sorting) {
            case INITIAL:
            case RECEIVED:
                comparator = (lhs, rhs) -> {
                    int result = RecordUtils.priorityCompareHelper(lhs, rhs);
                    if (result != 0)
                        return result;

                    result = receivedCompareHelper(lhs, rhs);
                    if (!sortUp) result = -result;
                    return result;
                };
                break;
            case SUBJECT:
                comparator = (lhs, rhs) -> {
                    int result = RecordUtils.priorityCompareHelper(lhs, rhs);
                    if (result != 0)
                        return result;

                    // String.compareTo orders titles by character code, so uppercase and lowercase
                    // titles do not interleave alphabetically.
                    result = lhs.record.getTitle().compareTo(rhs.record.getTitle());
                    if (!sortUp) result = -result;
                    return result;
                };
                break;
            case TYPE:
                comparator = (lhs, rhs) -> {
                    int result = RecordUtils.priorityCompareHelper(lhs, rhs);
                    if (result != 0)
                        return result;

                    result = typeCompareHelper(lhs, rhs);
                    if (!sortUp) result = -result;
                    return result;
                };
                break;
        }

        // Collections.sort is stable, so rows that tie on every key keep the order they were added
        // in.
        Collections.sort(rows, comparator);
    }

    /**
     * Helper compares alarm types. If same, compares by "received" time stamp.
     */
    private int typeCompareHelper(MainRecordsRow lhs, MainRecordsRow rhs) {
        // Launched alarm rows count as type 0, so they tie with type 0 records and fall back to
        // the received time.
        int lhsType = 0;
        int rhsType = 0;
        if (lhs.type == MainRecordsRow.RowType.RECORD)
            lhsType = lhs.record.getType();
        if (rhs.type == MainRecordsRow.RowType.RECORD)
            rhsType = rhs.record.getType();

        if (lhsType == rhsType)
            return receivedCompareHelper(lhs, rhs);
        return Integer.compare(lhsType, rhsType);
    }

    /**
     * Helper compares "received" time stamp.
     */
    private int receivedCompareHelper(MainRecordsRow lhs, MainRecordsRow rhs) {
        return Long.compare(timeStamp(lhs), timeStamp(rhs));
    }


    /**
     * Launched alarms use their launch time and records their own time stamp, so both kinds sort
     * on one time axis.
     */
    private long timeStamp(MainRecordsRow row) {
        if (row.type == MainRecordsRow.RowType.LAUNCHED_ALARM)
            return row.alarm.launchTimeStamp;
        return row.record.getTimeStamp();
    }
}
