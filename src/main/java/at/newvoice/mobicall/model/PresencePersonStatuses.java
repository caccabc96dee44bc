/*
 * Mutable list of person statuses with an isComplete flag that starts false.
 */
package at.newvoice.mobicall.model;

import java.util.ArrayList;

public class PresencePersonStatuses {

    public ArrayList<PresencePersonStatusModel> presencePersonStatuses = new ArrayList<>();
    public boolean isComplete = false;

}
