/*
 * Builds an MSGListAdapter from a vector of message records on a background thread and then, back
 * on the UI thread in onPostExecute, installs it on the given ListView. A null result leaves the
 * list's current adapter in place. The task holds the ListView and Activity until it finishes.
 */
package at.newvoice.mobicall.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ListView;

import at.newvoice.mobicall.records.MSGRecord;

import java.util.ConcurrentModificationException;
import java.util.Vector;

public class MSGListAdapterLoader extends AsyncTask<Void, Void, MSGListAdapter> {

    private ListView mListView;
    private Vector<MSGRecord> mRecords;
    private Activity mContext;
    private boolean mShowLatestEscalation;

    public MSGListAdapterLoader(ListView listView, Vector<MSGRecord> records, Activity context, boolean showLatestEscalation){
        mListView = listView;
        mRecords = records;
        mContext = context;
        mShowLatestEscalation = showLatestEscalation;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected MSGListAdapter doInBackground(Void... voids) {
        // Names the worker thread so it can be told apart in thread dumps and traces.
        Thread.currentThread().setName("List adapter");
        MSGListAdapter listAdapter = new MSGListAdapter(mRecords, mContext, mShowLatestEscalation);
        try {
            return listAdapter;
        }
        catch (ConcurrentModificationException e){
            return null;
        }
    }

    protected void onPostExecute(MSGListAdapter adapter) {
        super.onPostExecute(adapter);

        if(adapter != null) {
            mListView.setAdapter(adapter);
        }
    }
}
