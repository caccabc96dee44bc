/*
 * Reads the merged log file into rows, shows them in a list filtered by a minimum log level, and
 * lets the user share, upload or clear the log. refreshLog is the single loader: it sets logFile,
 * refills the adapter's rowData and asks the adapter to rebuild its visible rows, and the share
 * and clear actions call it again so they work on the current file. The filter, upload and delete
 * panels each open over a tap overlay, and a tap on that overlay or a back press closes whichever
 * panel is open. Uploading runs on a background task that holds the activity only weakly.
 */
package ch.newvoice.mobicall.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shows, filters, shares and uploads the app's log.
 */
public class LogActivity extends Activity {

    /**
     * One adapter for the activity's lifetime. refreshLog writes straight into its rowData and
     * then calls rowsUpdated, so the visible list is rebuilt only after a complete reload.
     */
    private final LogAdapter adapter = new LogAdapter();
    RecyclerView logRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the window rejects the
        // feature.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_logs);

        logRecycler = findViewById(R.id.viewLogs_logRecycler);
        logRecycler.setAdapter(adapter);

        // set button actions
        findViewById(R.id.viewLogs_refreshLog).setOnClickListener(v -> {
            // Reload before scrolling, because scrollToEnd uses the item count of the freshly
            // filtered list.
            refreshLog();
            scrollToEnd();
        });
        // The delete button only opens the confirmation panel over the overlay. Logs are deleted
        // solely by the confirm button on the next listener.
        findViewById(R.id.viewLogs_deleteLogsButton).setOnClickListener(v -> {
            findViewById(R.id.viewLogs_tapOverlay).setVisibility(View.VISIBLE);
            findViewById(R.id.viewLogs_deleteLogConfirmPanel).setVisibility(View.VISIBLE);
        });
        findViewById(R.id.viewLogs_confirmDeleteLogButton).setOnClickListener(v -> onClearLogsButtonClicked());
        findViewById(R.id.viewLogs_toggleUploads).setOnClickListener(v -> {
            findViewById(R.id.viewLogs_tapOverlay).setVisibility(View.VISIBLE);
            findViewById(R.id.viewLogs_uploadList).setVisibility(View.VISIBLE);
        });
        findViewById(R.id.viewLogs_shareButton).setOnClickListener(v -> onShareButtonClicked());
        findViewById(R.id.viewLogs_uploadButton).setOnClickListener(v -> onUploadButtonClicked());

        findViewById(R.id.viewLogs_filterLog).setOnClickListener(v -> {
            findViewById(R.id.viewLogs_tapOverlay).setVisibility(View.VISIBLE);
            findViewById(R.id.viewLogs_logLevel).setVisibility(View.VISIBLE);
        });

        SeekBar seekLogLevel = findViewById(R.id.viewLogs_logLevelChooser);
        seekLogLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code is ignored, so only a user drag changes the filter.
                if (!fromUser) return;

                // The seek bar's progress is used directly as an index into L.LogLevel.values(),
                // so its range must match the number of levels. Progress 0 selects the first
                // level, which lets every row through.
                adapter.filterMinLogLevel = L.LogLevel.values()[progress];
                adapter.filterUpdated();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A tap on the overlay hides all three panels, whichever was open, and then the overlay
        // itself.
        findViewById(R.id.viewLogs_tapOverlay).setOnClickListener(v -> {
            findViewById(R.id.viewLogs_logLevel).setVisibility(View.GONE);
            findViewById(R.id.viewLogs_uploadList).setVisibility(View.GONE);
            findViewById(R.id.viewLogs_deleteLogConfirmPanel).setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        });
    }

    /**
     * While the overlay is shown, the first back press closes it and its panel, as a tap on the
     * overlay does, instead of closing the activity.
     */
    @Override public void onBackPressed() {
        View overlay = findViewById(R.id.viewLogs_tapOverlay);
        if (overlay.getVisibility() == View.VISIBLE) {
            overlay.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps every parsed line in rowData and the lines actually shown in filteredRows.
     * selectedRows holds lines the user tapped. Because LogLine equality compares the raw text,
     * identical duplicate lines are selected and deselected together.
     */
    static class LogAdapter extends RecyclerView.Adapter<LogRowViewHolder> {

        private final ArrayList<LogLine> rowData = new ArrayList<>();
        private final ArrayList<LogLine> filteredRows = new ArrayList<>();
        /**
         * Ordinal 0 means the level test in refilter passes for every row, so the list starts
         * unfiltered.
         */
        private L.LogLevel filterMinLogLevel = L.LogLevel.values()[0];

        private final HashSet<LogLine> selectedRows = new HashSet<>();

        @NonNull @Override
        public LogRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_log, parent, false);
            LogRowViewHolder holder = new LogRowViewHolder(view);

            // A tap toggles selection of the line the holder currently shows and redraws every
            // row. It does not refilter, so a deselected row that is below the level filter stays
            // visible until the next refilter.
            view.setOnClickListener(v -> {
                // The holder is not bound to a line yet, so there is nothing to toggle.
                if (holder.boundLine == null) {
                    return; // no binding
                }

                if (selectedRows.contains(holder.boundLine)) {
                    selectedRows.remove(holder.boundLine);
                } else {
                    selectedRows.add(holder.boundLine);
                }

                notifyDataSetChanged();
            });

            return holder;
        }

        @Override public void onBindViewHolder(@NonNull LogRowViewHolder holder, int position) {
            LogLine line = filteredRows.get(position);
            holder.bind(line, selectedRows.contains(line));
        }

        @Override public int getItemCount() {
            return filteredRows.size();
        }

        /**
         * Same steps as rowsUpdated. The two names only tell which change triggered the rebuild.
         */
        public void filterUpdated() {
            refilter();
            notifyDataSetChanged();
        }

        public void rowsUpdated() {
            refilter();
            notifyDataSetChanged();
        }

        private void refilter() {
            filteredRows.clear();

            // selected rows stay visible regardless of the level filter
            for (LogLine row : rowData) {
                if (row.logLevel().ordinal() >= filterMinLogLevel.ordinal() || selectedRows.contains(row)) {
                    filteredRows.add(row);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after returning from the share chooser
        // or another screen.
        refreshLog();
        scrollToEnd();
    }

    /**
     * log file object.
     */
    private File logFile;

    /**
     * refresh the log screen and read the file again.
     */
    private void refreshLog() {
        try {
            // logFile is assigned before reading, so it stays set for onShareButtonClicked even if
            // reading the file fails later.
            logFile = L.fileLogger.getMergedLogFile();

            // The old rows are dropped first. If reading throws partway through, rowData keeps
            // only the lines read so far and rowsUpdated is skipped, so the visible list keeps its
            // previous contents.
            adapter.rowData.clear();
            try (BufferedReader in = new BufferedReader(
                new FileReader(logFile)
            )) {
                String line = null;
                while (null != (line = in.readLine())) {
                    adapter.rowData.add(new LogLine(line));
                }
            }
            adapter.rowsUpdated();
        } catch (Exception e) {
            // Read failures go only to standard error. The user sees no message.
            System.err.println("Could not read log: " + e);
        }
    }

    private void scrollToEnd() {
        // Guards the empty list, where the last position would be -1.
        if (adapter.getItemCount() > 0) {
            logRecycler.scrollToPosition(adapter.getItemCount()-1);
        }
    }

    /**
     * send via intent.
     */
    public void onShareButtonClicked() {
        // Reload first so logFile points at a freshly merged file before its existence is checked.
        refreshLog();
        if (logFile != null && logFile.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs");

            String msgBody = "MobiCall logs";
            msgBody += "\nApp: " + getAppVersion();
            msgBody += "\nOS Version: " + Build.VERSION.SDK_INT;
            msgBody += "\nManufacturer: " + Build.MANUFACTURER;
            msgBody += "\nDevice: " + Build.DEVICE;
            msgBody += "\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
            // The log is passed as a content URI from FileProvider rather than a file path. The
            // authority string must match the provider declared for the app.
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, "at.newvoice.mobicall.fileprovider", logFile));
            // Lets the receiving app read the content URI without holding its own file permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, "MobiCall Logs"));
        } else {
            Toast.makeText(LogActivity.this, "No log found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload action (via xml)
     */
    public void onUploadButtonClicked() {
        // A new task is created on each click, because an AsyncTask instance can be executed only
        // once.
        new UploadPerXmlTask(this).execute();
    }

    /**
     * Holds the activity through a WeakReference, so a running upload does not keep a closed
     * activity in memory. Toasts are skipped once the reference is cleared.
     */
    static class UploadPerXmlTask extends AsyncTask<Void, Void, Boolean> {

        WeakReference<Context> contextRef;

        UploadPerXmlTask(LogActivity activity) {
            super();
            contextRef = new WeakReference<>(activity);
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            Context context = contextRef.get();
            if (context != null) {
                Toast.makeText(context, "Sending Logs...", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * send the log file per xml (blocking).
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            MobiService mS = NReceiver.getMobiService();
            // send (blocking)
            if (mS != null && mS.getConnectionManager() != null) {
                // The blocking send runs on the task's background thread, and its result is handed
                // to onPostExecute on the main thread.
                return mS.getConnectionManager().sendPhoneStatusInformationBlocking(true);
            } else {
                System.err.println("Could not send log: No running MobiService");
            }

            // Null signals that no service was available. onPostExecute reports it the same way as
            // a failed send.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);

            Context context = contextRef.get();
            if (context != null) {
                // Boolean.TRUE.equals treats both null and false as failure without unboxing a
                // null.
                String statusMsg = Boolean.TRUE.equals(status) ? "Log sent!" : "Could not send log! Please check your connection.";
                Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // Any lookup failure shows "?" in the share text instead of stopping the share.
            return "?";
        }
    }

    /**
     * Clear action.
     */
    public void onClearLogsButtonClicked() {
        // Deletes the logs, then writes a fresh entry through L.h, so the reloaded list shows that
        // the clear happened rather than an empty screen.
        FileLogger.deleteLogs(this);

        L.h("Log cleared");

        refreshLog();
    }
}
