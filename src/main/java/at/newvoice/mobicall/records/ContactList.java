/*
 * Serializable list of Contact entries that is written to contact.mcl after each add or remove. It
 * builds name and icon arrays for a menu whose first item is an add-contact entry, looks contacts
 * up by SIP URI and checks SIP or GSM numbers for duplicates.
 */
package at.newvoice.mobicall.records;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.file.FileHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class ContactList implements Serializable {
	private static final long serialVersionUID = 1L;

	public static String CONTACT_FILE_NAME = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/contact.mcl";

	Vector<Contact> m_ContactList = new Vector<>();
	
	/**
	 * Clears the online flag of every stored contact without saving the list.
	 */
	public void init() {
		for (Contact e : m_ContactList) {
            e.setOnlineStatus(false);
        }
	}

	private void saveContacts() {
        FileHandler.saveData(CONTACT_FILE_NAME, this);
	}

	/**
	 * Contact i lands at array index i + 1 after the add-contact string, and its name gets a
	 * status suffix; an online contact named Desk becomes "Desk (ONLINE)".
	 */
	public String[] getNameArrayMenu() {
		ArrayList<String> nameArray = new ArrayList<>();
		nameArray.add(NApplication.CONTEXT.getString(R.string.contact_add));
		for (Contact entry : m_ContactList) {
            String name = entry.getName() + (entry.isOnline() ? " (ONLINE)" : " (OFFLINE)");
            nameArray.add(name);
        }
        return nameArray.toArray(new String[0]);
	}
	
	/**
	 * The add icon sits at index 0, matching getNameArrayMenu, so icons and names share the same
	 * positions.
	 */
	public ArrayList<Integer> getDrawablesArrayMenu() {
		ArrayList<Integer> drawableArray = new ArrayList<>();
		drawableArray.add(R.drawable.add);
		for (Contact entry : m_ContactList) drawableArray.add(entry.getDrawable());
		return drawableArray;
	}
	
	public synchronized void addContact(Contact contact) {
		m_ContactList.add(contact);
		saveContacts();
	}
	
	/**
	 * Removes by list position, not by a stored ID; a position outside the list throws.
	 */
	public synchronized void removeContactByID(int identifier) {
		m_ContactList.remove(identifier);
		saveContacts();
	}

	public Contact getContactByID(int index) {
		return m_ContactList.get(index);
	}
	
	public String[] getSIPExtensions() {
		String[] outList = new String[m_ContactList.size()];
		int counter=0;
		for (Contact e : m_ContactList) {
            outList[counter++] = e.getSIPNumber();
        }
		return outList;
	}
	
	public Contact getContactByURI(String strURI) {
		// Takes the text between "sip:" and the first "@", so "sip:201@host" gives "201"; a URI
		// without "@" makes substring throw.
		String restURI = strURI.substring(strURI.indexOf("sip:")+4, strURI.indexOf("@"));
		
		for (Contact e : m_ContactList) {
            if (e.getSIPNumber().equals(restURI)) {
                return e;
            }
        }
        return null;
	}

    /**
     * Exact string match against each contact's SIP number; the GSM check below works the same
     * way.
     */
    public boolean isDuplicatedSIPExtension(String sipExtension) {
        for (Contact e : m_ContactList) {
            if (e.getSIPNumber().equals(sipExtension)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDuplicatedGSMExtension(String gsmExtension) {
        for (Contact e : m_ContactList) {
            if (e.getGSMNumber().equals(gsmExtension)) {
                return true;
            }
        }
        return false;
    }
}
