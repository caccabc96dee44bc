/*
 * Builds the dialogs that launch alarms, TAEs, calls, camera alarms and server tasks from the
 * launchables the application holds. showDynamicList checks the connection and that no process
 * dialog is showing. It then either asks the activity to request launchables or calls
 * showLaunchDialog directly. showLaunchDialog chooses the element list by task code: 100, 103 and
 * 104 give alarms, TAEs and calls, 102 gives cameras, and any other code gives tasks. Alarms and
 * cameras get a flat list, while tasks get a hierarchy built by launchListDialogTask, which calls
 * itself for submenus. A single field, m_launchDialog, holds the current dialog and is read by the
 * guards, buttons and listeners.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.handler.DialogHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import java.util.HashMap;
import java.util.Vector;

public class LaunchMenuHandler extends MenuHandler {

    /**
     * Holds the most recently built launch dialog. It blocks a second dialog while one is showing,
     * and it is pointed back to the parent when a nested task dialog is dismissed.
     */
    private ADialog m_launchDialog = null;
    private final DialogHandler m_dlgHandler;

    public LaunchMenuHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface navigation, DialogHandler dialogHandler) {
        super(context, backPress, navigation);

        m_dlgHandler = dialogHandler;
    }


    /**
     * Shows a Dialoglist for camera or alarmLaunching
     *
     * @param correspondingTask Task-ID for camera, tae or alarm
     */
    public void showDynamicList(int correspondingTask) {
        // All three conditions must hold. The same connection error toast, followed by clearing
        // the menu stack, is shown whenever any condition fails, including when only a process
        // dialog is visible.
        if (m_mobiService != null && m_mobiService.isConnectedToAnyServer() && !m_dlgHandler.processDialogIsShowing()) {
            // request the launchables from the server if none are loaded yet
            if(mApplication.getLaunchablesOwner().getLaunchables() == null)
                m_RecordsActivityInterface.onRequestLaunch(correspondingTask);
            else
                showLaunchDialog(correspondingTask);
        } else {
            Toast.makeText(mContext, getString(R.string.records_menu_launchalarm_error_connect), Toast.LENGTH_LONG).show();
            clearMenuStack();
        }
    }

    /**
     * Show camera or alarm launch menu
     *
     * @param correspondingTask corresponding task to open
     */
    public void showLaunchDialog(final int correspondingTask) {
        // Re-entry guard: a second call while a launch dialog is showing does nothing.
        if (m_launchDialog != null && m_launchDialog.isShowing())
            return;

        MSGLaunchables launchables = mApplication.getLaunchablesOwner().getLaunchables();

        // Reached when launchables have not been loaded. The call is logged and dropped, and no
        // request is made from here.
        if (launchables == null) {
            L.e("MCALL", "showLaunchDialog shown but no alarms loaded! Call ignored.");
            return;
        }

        // The task list is the default. For example, code 101 keeps the task list, 103 switches to
        // alarms, TAEs and calls, and 102 switches to cameras.
        Vector<MSGLaunchables.Launch> elements = launchables.getTaskList();
        if (correspondingTask == 100
                || correspondingTask == 103
                || correspondingTask == 104)
            elements = launchables.getAlarmsTaesAndCalls();
        else if (correspondingTask == 102)
            elements = launchables.getCameraList();


        // An empty list ends with a toast and no new dialog, so m_launchDialog keeps whatever it
        // held before.
        if (elements.size() < 1) {
            Toast.makeText(mContext, getString(R.string.records_menu_launchalarm_noalarms), Toast.LENGTH_SHORT).show();
            return;
        } else {
            L.d("Alarms or Tasks -> size: " + elements.size());
        }

        // Labels are the KEY strings in element order, so the click handlers can use the tapped
        // position directly as an index into the element vector.
        String[] elementsArray = new String[elements.size()];

        for (int i = 0; i < elementsArray.length; i++)
            elementsArray[i] = elements.get(i).KEY;


        // build the dialog
        if (correspondingTask == 100
                || correspondingTask == 103
                || correspondingTask == 104) {
            m_launchDialog = new ADialog(mContext, true, m_BackPress);
            m_launchDialog.setType(ADialog.Type.list);
            m_launchDialog.setTitle(getString(R.string.dialog_choose_alerttype_title));
            m_launchDialog.setMessage("");
            m_launchDialog.setIcon(at.newvoice.mobicall.R.drawable.alert_small_n);

            // Refresh closes this dialog and asks the activity to request launchables again for
            // the same task code.
            m_launchDialog.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, view -> {
                m_launchDialog.dismiss();
                m_RecordsActivityInterface.onRequestLaunch(correspondingTask);
            });

            final Vector<MSGLaunchables.Launch> alarms = elements;
            // The dispatch in launchAlarmTaeOrCall uses each entry's own TYPE, not
            // correspondingTask, so one list can mix alarms, TAEs and calls.
            m_launchDialog.setOnItemClickListener((arg0, arg1, position, arg3) -> launchAlarmTaeOrCall(alarms.get(position)));

            DialogListAdapter dla_alarm = new DialogListAdapter(mContext, elementsArray, null);
            m_launchDialog.setAdapter(dla_alarm);

            m_launchDialog.show();
        } else if (correspondingTask == 102) {
            m_launchDialog = new ADialog(mContext, true, m_BackPress);
            m_launchDialog.setType(ADialog.Type.list);
            m_launchDialog.setTitle(getString(R.string.dialog_choose_camera_title));
            m_launchDialog.setMessage("");
            m_launchDialog.setIcon(R.drawable.video_camera);

            // Refresh requests code 102, which is always the task code in this branch.
            m_launchDialog.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, view -> {
                m_launchDialog.dismiss();
                m_RecordsActivityInterface.onRequestLaunch(102);
            });

            final Vector<MSGLaunchables.Launch> camElements = elements;
            m_launchDialog.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                m_RecordsActivityInterface.onLaunchAlarmforCamera(camElements.get(position));
                m_launchDialog.dismiss();
            });

            DialogListAdapter dla_alarm = new DialogListAdapter(mContext, elementsArray, null);
            m_launchDialog.setAdapter(dla_alarm);

            m_launchDialog.show();
        } else {
            //creates the menu hierarchy
            HashMap<String, String[]> hashMap = new HashMap<>();
            // Gets a copy of the labels and an empty map that it may fill with sub-entries per
            // top-level entry. The returned array is the first menu level, and the clone keeps
            // elementsArray itself unchanged by the call.
            String[] taskList = Utils.getSubmenu(elementsArray.clone(), hashMap);
            // An empty first level shows a toast instead of a dialog.
            if (taskList.length > 0)
                launchListDialogTask(correspondingTask, launchables.getTaskList(), taskList, hashMap, null, null);
            else
                Toast.makeText(mContext, R.string.no_task_launch, Toast.LENGTH_LONG).show();
        }

        // In the task branch, m_launchDialog is the first-level dialog that launchListDialogTask
        // just showed. This block therefore sets a cancel button on it again, this time one that
        // also clears the menu stack.
        if (m_launchDialog != null && m_launchDialog.isShowing()) {
            m_launchDialog.setButton(R.string.dialog_choose_alerttype_launch_cancle, view -> {
                m_launchDialog.dismiss();
                clearMenuStack();
            });
            // The refresh button in the top right is shown only while the service reports a
            // connection.
            if (m_mobiService != null && m_mobiService.isConnectedToAnyServer()) {
                m_launchDialog.setButtonTopRightVisibility(android.view.View.VISIBLE);
            } else {
                m_launchDialog.setButtonTopRightVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Dispatches on the entry's TYPE. 100 goes to the activity's onLaunchAlarm, and 104 places a
     * GSM call to the entry's NUMBER. Every other type, for example 103, is sent as a TAE alarm
     * broadcast.
     */
    private void launchAlarmTaeOrCall(MSGLaunchables.Launch launch) {
        int type = launch.TYPE;
        L.i("MCall", "Alarm triggered from launch menu: " + type);

        if (type == 100) {
            // type 100 = alarm
            m_RecordsActivityInterface.onLaunchAlarm(launch, type);
        } else if (type == 104) {
            // type 104 = call
            Utils.GSMCall(launch.NUMBER, mContext);
        } else {
            // any other type is sent as TAE alarm broadcast
            TaeAlarmBroadcast.send(launch, NApplication.CONTEXT);
        }

        // Closes the list after any launch, whichever branch ran.
        m_launchDialog.dismiss();
    }

    /**
     * Generate and shows a recursive menu structure for launching tasks
     * with selfcalls for every submenu
     *
     * @param launchType int value defining the subtask
     * @param items      Vector<MSGLaunchables.Launch>
     * @param subMenu    entries for the generated submenu
     * @param hashMap    submenu entries per menu entry
     * @param last       AlertDialog to dismiss if you click a menuitem (do not show underlying dialogs
     * @param task       menutitle
     */
    private void launchListDialogTask(final int launchType, final Vector<MSGLaunchables.Launch> items, final String[] subMenu, final HashMap<String, String[]> hashMap, final ADialog last, final String task) {
        // Overwrites m_launchDialog with the new level. The caller's dialog arrives as last, so
        // both can be closed together.
        m_launchDialog = new ADialog(mContext, true, m_BackPress);
        m_launchDialog.setType(ADialog.Type.list);
        m_launchDialog.setTitle(getString(R.string.dialog_choose_tasktype_title));
        m_launchDialog.setIcon(at.newvoice.mobicall.R.drawable.task_small_n);
        m_launchDialog.setMessage("");

        // Refresh closes this level and its parent, and always requests code 101 whatever
        // launchType is.
        m_launchDialog.setButtonTopRight(at.newvoice.mobicall.R.drawable.btn_refresh_n, view -> {
            if (last != null)
                last.dismiss();

            m_launchDialog.dismiss();
            m_RecordsActivityInterface.onRequestLaunch(101);
        });

        m_launchDialog.setOnItemClickListener((arg0, arg1, position, arg3) -> {
            // A map with more than one entry, or a chosen entry with sub-entries, means a
            // hierarchy. Nested calls pass a null map, so the second level always takes the
            // launch branch below.
            if (hashMap != null && (hashMap.size() > 1 || hashMap.get(subMenu[position]) != null)) {
                // The sub-entries of the tapped row. Null means the row is a leaf and is launched
                // by name rather than opened as a submenu.
                String[] temp = hashMap.get(subMenu[position]);
                //if temp = null then launch that item
                if (temp == null) {
                    // Launches the first task whose key prefix before "=>" equals the tapped
                    // label, then closes this level.
                    findAndLaunchTask(launchType, items, subMenu[position]);
                    m_launchDialog.dismiss();
                } else
                    launchListDialogTask(launchType, items, temp, null, m_launchDialog, subMenu[position]);
            } else {
                //launch task
                if (last != null)
                    last.dismiss();

                // On a nested level, task is the parent row's label. A key is launched when it
                // contains both the parent label and the tapped sub-entry, so for a parent
                // "Cleaning" and an entry "Room 12", a key "Cleaning=>Room 12" matches.
                if (task != null) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).KEY.contains(task) && items.get(i).KEY.contains(subMenu[position])) {
                            m_RecordsActivityInterface.onLaunchTask(items.get(i), launchType);
                            m_launchDialog.dismiss();
                        }
                    }
                } else {
                    // With no hierarchy, the tapped position indexes items directly. This matches
                    // only while the shown entries keep the same order as the task list.
                    m_RecordsActivityInterface.onLaunchTask(items.get(position), launchType);
                    m_launchDialog.dismiss();
                }
            }
        });

        DialogListAdapter adapter = new DialogListAdapter(mContext, subMenu, null);

        m_launchDialog.setAdapter(adapter);

        m_launchDialog.show();

        // When a nested dialog closes, m_launchDialog points back to its parent, so later guards
        // and buttons act on the parent.
        if (last != null)
            m_launchDialog.setOnDismissListener(dialog -> m_launchDialog = last);

        // This cancel closes only the current level. showLaunchDialog replaces it on the first
        // level with a cancel that also clears the menu stack.
        m_launchDialog.setButton(R.string.dialog_choose_alerttype_launch_cancle, view -> m_launchDialog.dismiss());
    }

    /**
     * finds the right task to launch
     *
     * @param task Name only
     */
    private void findAndLaunchTask(final int launchType, Vector<MSGLaunchables.Launch> items, String task) {

        // Returns after the first match, so duplicate prefixes launch only one task. A key without
        // "=>" makes indexOf return -1 and substring throw; the exception is caught and logged,
        // and the loop moves on. If nothing matches, nothing is launched.
        for (MSGLaunchables.Launch l : items) {
            try {
                String temp = l.KEY.substring(0, l.KEY.indexOf("=>"));
                if (!temp.equals(task))
                    continue;

                m_RecordsActivityInterface.onLaunchTask(l, launchType);
                return;

            } catch (StringIndexOutOfBoundsException e) {
                L.e("DEBUG", "String index out of bounds");
            }
        }
    }
}
