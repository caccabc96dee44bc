/*
 * Serializable call list, kept newest first, that writes itself to calls.mcl in the app's files
 * directory through FileHandler.
 */
package at.newvoice.mobicall.records;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.file.FileHandler;

import java.io.Serializable;
import java.util.LinkedList;

public class CallHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Built when the class loads, so NApplication.CONTEXT must be set by then.
	 */
	public static String CALL_FILE_NAME = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/calls.mcl";

	LinkedList<Call> mCallList = null;
	
	public CallHistory()
	{
		mCallList = new LinkedList<>();
	}
	
    public void saveCalls()
    {
        FileHandler.saveData(CALL_FILE_NAME, this);
    }
	
    public void addCall(Call call)
    {
    	// Index 0 is always the latest call added; nothing is written until saveCalls runs.
    	mCallList.addFirst(call);
    }
    
	public int getCount()
	{
		return mCallList.size();
	}

    public Call getItem(int position)
    {
        return mCallList.get(position);
    }
}
