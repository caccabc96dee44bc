/*
 * Holds the staff, room and item choices for a request. Staff and items are id/name pairs; rooms
 * are plain strings. The lookups scan their list in order and return the first match.
 * getStaffNames and getStaffIDs fill arrays in list order, so an index into either array also
 * works with getIdAtPosition, and getPosForStaffID returns that same index.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;
import java.util.Vector;

public class MSGRequestHotel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Vector<PairedValue> m_itemsList;

    private Vector<PairedValue> m_staffList = new Vector<>();
    private Vector<String> m_roomsList = new Vector<>();

    public MSGRequestHotel() {
        m_itemsList = new Vector<>();
    }

    /**
     * Keeps the passed Vectors themselves rather than copying them. A null argument leaves that
     * field null, and the matching add method would then throw NullPointerException.
     */
    public MSGRequestHotel(Vector<PairedValue> staffList, Vector<String> roomsList, Vector<PairedValue> itemsList) {
        (m_staffList) = new Vector<>();
        (m_staffList) = staffList;
        (m_roomsList) = roomsList;
        (m_itemsList) = itemsList;
    }

    public Vector<String> getRoomList() {
        return m_roomsList;
    }

    public Vector<PairedValue> getItemList() {
        return m_itemsList;
    }

    public void setRoomList(Vector<String> roomsList) {
        this.m_roomsList = roomsList;
    }

    public Vector<PairedValue> getStaffList() {
        return m_staffList;
    }

    public void setStaffList(Vector<PairedValue> staffList) {
        this.m_staffList = staffList;
    }

    public void addStaff(PairedValue staff) {
        m_staffList.add(staff);
    }

    public void addRoom(String staff) {
        m_roomsList.add(staff);
    }

    public void addItem(PairedValue item) {
        m_itemsList.add(item);
    }

    public void addStaff(String id, String name) {
        addStaff(new PairedValue(id, name));
    }

    public void addItem(String id, String name) {
        addItem(new PairedValue(id, name));
    }

    /**
     * Index i holds the name of the i-th staff entry, lining up with getStaffIDs.
     */
    public String[] getStaffNames() {
        String[] sArr = new String[m_staffList.size()];
        int i=0;
        for(PairedValue p:m_staffList) {
            sArr[i]=p.VALUE;
            i++;
        }
        return sArr;
    }

    public String[] getStaffIDs() {
        String[] sArr = new String[m_staffList.size()];
        int i=0;
        for(PairedValue p:m_staffList) {
            sArr[i]=p.KEY;
            i++;
        }
        return sArr;
    }


    /**
     * Returns the index of the first entry with this id, or -1 when none matches. With duplicate
     * ids, later entries are never found. A null id throws, because equals is called on it.
     */
    public int getPosForStaffID(String id) {
        int i=0;
        for (PairedValue p:m_staffList) {
            if(id.equals(p.KEY)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the id of the first entry with this exact name, or null when none matches. A null
     * name throws.
     */
    public String getIdForStaffName(String name) {
        for (PairedValue p:m_staffList) {
            if(name.equals(p.VALUE)) return p.KEY;
        }
        return null;
    }

    /**
     * A position outside 0..size-1 throws ArrayIndexOutOfBoundsException from Vector.get.
     */
    public String getIdAtPosition(int position) {
        return m_staffList.get(position).KEY;
    }

    /**
     * Same first-match-or-null search as the staff name lookup, but over the item list.
     */
    public String getItemIdByName(String item) {
        for (PairedValue p:m_itemsList) {
            if(item.equals(p.VALUE)) return p.KEY;
        }
        return null;
    }


    /**
     * KEY holds the id and VALUE the name used by the lookups above.
     */
    public static class PairedValue implements Serializable {
        public String KEY = "";
        public String VALUE = "";
        public PairedValue() {
            //NOP
        }
        public PairedValue(String key, String value) {
            KEY = key;
            VALUE = value;
        }
    }


}
