/*
 * Serializable chat log of InstantMessageLine entries that saves itself to chat.mcl. addLine can
 * also notify one IAChat listener.
 */
package at.newvoice.mobicall.records;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.file.FileHandler;

import ch.newvoice.mobicall.interfaces.IAChat;

import java.io.Serializable;
import java.util.Vector;

public class ChatHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not written to the file; after the history is read back it stays null
	 * until setInterface is called again.
	 */
	private transient IAChat m_ChatInterface = null;

	Vector<InstantMessageLine> m_InstantMessageHistory = new Vector<>();

    public static String CHAT_FILE_NAME = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/chat.mcl";

    public void setInterface(IAChat chatInterface) {
		m_ChatInterface = chatInterface;
	}

	/**
	 * The line is stored and the whole history is written to disk before the listener is told, so
	 * the listener sees a saved state.
	 */
	public void addLine(InstantMessageLine entry) {
		m_InstantMessageHistory.add(entry);
        saveHistory();
        if (m_ChatInterface != null) m_ChatInterface.onLineAdded(entry);
	}

	public int getEntries() {
		if (m_InstantMessageHistory == null) return 0;
		else return m_InstantMessageHistory.size();
	}
	
	public void saveHistory() {
        FileHandler.saveData(CHAT_FILE_NAME, this);
	}

    @Override
    public String toString() {

        StringBuilder returnString = new StringBuilder();
        for(InstantMessageLine e : m_InstantMessageHistory){
            returnString.append(e.toString());
        }
        return returnString.toString();
    }

    public InstantMessageLine get(int index) {
        return m_InstantMessageHistory.get(index);
    }

    /**
     * Unlike addLine, this neither saves the history nor notifies the listener.
     */
    public void add(InstantMessageLine msgLine) {
        m_InstantMessageHistory.add(msgLine);
    }

    public int size() {
        return m_InstantMessageHistory.size();
    }
}
