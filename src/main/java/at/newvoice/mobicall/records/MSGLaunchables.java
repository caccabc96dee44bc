/*
 * Collects the launchable entries a server offers, sorted into five lists: alarms, tasks, cameras,
 * TAEs and calls. The add methods build a Launch tagged with that list's type code and append it.
 * Getters return the live Vectors, so callers read and change this object's own state.
 * getAlarmsTaesAndCalls builds a combined snapshot list. The nested Launch and Location classes
 * are plain serializable holders with public fields.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;
import java.util.Vector;

public class MSGLaunchables implements Serializable {
    /**
     * Codes written into Launch.TYPE; the add methods pair each list with one code (alarm 100
     * through call 104), so an entry's list and its TYPE match when added through them.
     */
    private static final transient int LAUNCH_TYPE_ALARM = 100;
    private static final transient int LAUNCH_TYPE_TASK = 101;
    private static final transient int LAUNCH_TYPE_CAMERA = 102;
    private static final transient int LAUNCH_TYPE_TAE = 103;
    private static final transient int LAUNCH_TYPE_CALL = 104;

    private static final long serialVersionUID = 1L;
    /**
     * Only set through setServerName and echoed by toString in this class; it starts as an empty
     * string, not null.
     */
    private String m_serverName = "";
    /**
     * Each list is final and created once, so a reference returned by a getter stays valid and
     * reflects every later add.
     */
    private final Vector<Launch> m_alarmList = new Vector<>();
    private final Vector<Launch> m_taskList = new Vector<>();
    private final Vector<Launch> m_cameraList = new Vector<>();
    private final Vector<Launch> m_taeList = new Vector<>();
    private final Vector<Launch> m_callList = new Vector<>();

    public void setServerName(String m_serverName) {
        this.m_serverName = m_serverName;
    }

    public Vector<Launch> getTaskList() {
        return m_taskList;
    }

    public Vector<Launch> getCameraList() {
        return m_cameraList;
    }

    public Vector<Launch> getTAEList() {
        return m_taeList;
    }

    public Vector<Launch> getAlarmList() {
        return m_alarmList;
    }

    public Vector<Launch> getCallList() {
        return m_callList;
    }

    /**
     * Builds a new Vector on each call in the order alarms, then TAEs, then calls. With 2 alarms,
     * 0 TAEs and 1 call it returns 3 entries, with the call last. The Launch objects are shared
     * with the source lists, so editing one changes it in both.
     */
    public Vector<Launch> getAlarmsTaesAndCalls() {
        Vector<Launch> list = new Vector<>();
        list.addAll(m_alarmList);
        list.addAll(m_taeList);
        list.addAll(m_callList);
        return list;
    }

    public void addTask(String key, String number, String text) {
        m_taskList.add(new Launch(key, number, text, LAUNCH_TYPE_TASK));
    }

    /**
     * Unlike the other add methods, this returns the appended Launch, so the caller can fill
     * LOCATIONS or the wav fields on the same object that sits in the list.
     */
    public Launch addAlarm(String key, String number, String text) {
        Launch l = new Launch(key, number, text, LAUNCH_TYPE_ALARM);
        m_alarmList.add(l);
        return l;
    }

    /**
     * Camera and call entries pass a null message, and the Launch constructor keeps it null rather
     * than "".
     */
    public void addCamera(String key, String number) {
        m_cameraList.add(new Launch(key, number, null, LAUNCH_TYPE_CAMERA));
    }

    public void addTAE(String key, String number, String text) {
        m_taeList.add(new Launch(key, number, text, LAUNCH_TYPE_TAE));
    }

    public void addCall(String key, String number) {
        m_callList.add(new Launch(key, number, null, LAUNCH_TYPE_CALL));
    }

    /**
     * Returns null on an empty list instead of letting get(-1) throw.
     */
    public Launch getLastElementAlarm() {
        if (m_alarmList.size() > 0) {
            return m_alarmList.get(m_alarmList.size() - 1);
        }
        return null;
    }

    public Launch getLastElementTask() {
        if (m_taskList.size() > 0) {
            return m_taskList.get(m_taskList.size() - 1);
        }
        return null;
    }

    /**
     * Reports only the list sizes, not the entries themselves.
     */
    @Override
    public String toString() {
        return "MSGRequestLaunch{" +
                "m_serverName='" + m_serverName + '\'' +
                ", m_alarmList=" + m_alarmList.size() +
                ", m_taskList=" + m_taskList.size() +
                ", m_cameraList=" + m_cameraList.size() +
                ", m_taeList=" + m_taeList.size() +
                ", m_callList=" + m_callList.size() +
                '}';
    }

    /**
     * A single launchable entry with public mutable fields; the no-argument constructor yields an
     * alarm-type entry with empty strings.
     */
    public static class Launch implements Serializable {
        private static final long serialVersionUID = 1L;
        public int TYPE;
        public String KEY = "";
        public String NUMBER = "";
        public String MESSAGE = "";
        public final Vector<Location> LOCATIONS = new Vector<>();

        /**
         * Null and 0 until a caller sets them; nothing in this file reads them.
         */
        public String wavCheckSum = null;

        public int wavRepeatCount = 0;

        public Launch() {
            TYPE = LAUNCH_TYPE_ALARM;
        }

        /**
         * The two-character sequence backslash-n in the message becomes a real line break, so
         * "A\\nB" is stored as two lines. A null message skips the replace and stays null. TYPE
         * ends up as _type.
         */
        public Launch(String _key, String _number, String _message, int _type) {
            TYPE = LAUNCH_TYPE_ALARM;
            KEY = _key;
            NUMBER = _number;
            TYPE = _type;
            MESSAGE = _message;
            if (_message != null) {
                MESSAGE = _message.replace("\\n", "\n");
            }
        }
    }

    /**
     * Pairs a key with a number; NUMBER has package access, so only classes in this package can
     * read it.
     */
    public static class Location implements Serializable {
        private static final long serialVersionUID = 1L;
        public String KEY = "";
        String NUMBER = "";

        public Location() {
        }

        public Location(String _key, String _number) {
            KEY = _key;
            NUMBER = _number;
        }
    }
}
