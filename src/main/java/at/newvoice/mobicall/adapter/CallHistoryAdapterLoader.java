/*
 * Loads the saved call history on a background thread and then attaches a CallHistoryAdapter to
 * the given ListView. doInBackground reads the history file and falls back to an empty CallHistory
 * when loading returns null, so the list always gets an adapter. onPostExecute runs on the UI
 * thread, where setting the adapter is permitted.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.records.CallHistory;

/**
 * Task to load the call history adapter for a ListView
 */
public class CallHistoryAdapterLoader extends AsyncTask<Void, Void, CallHistoryAdapter> {

    private Context mContext;
    private ListView mListView;

    public CallHistoryAdapterLoader(ListView listView, Context context) {
        mListView = listView;
        mContext = context;
    }

    @Override
    protected CallHistoryAdapter doInBackground(Void... params) {
        // Names the worker thread so it can be recognised in logs and thread dumps.
        Thread.currentThread().setName("Call history adapter");
        CallHistory callHistory = (CallHistory) FileHandler.loadData(CallHistory.CALL_FILE_NAME);
        if(callHistory == null) {
            callHistory = new CallHistory();
        }
        return new CallHistoryAdapter(mContext, callHistory);
    }

    /**
     * Set the call history adapter to the ListView
     */
    @Override
    protected void onPostExecute(CallHistoryAdapter callHistoryAdapter) {
        super.onPostExecute(callHistoryAdapter);

        // set the adapter to the list
        if(callHistoryAdapter != null) {
            mListView.setAdapter(callHistoryAdapter);
        }
    }
}
