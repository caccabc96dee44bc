/*
 * Forwards menu-stack pushes, pops, clears and contact-list requests to the NavigationInterface
 * given at construction, so callers of these protected methods need no reference to the interface.
 */
package ch.newvoice.mobicall.handler;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.menuhandler.DrawerMenu;

public class NavigationHandler {
    private NavigationInterface m_NaviIface;

    public NavigationHandler(NavigationInterface naviInterface)
    {
        m_NaviIface = naviInterface;
    }

    protected void addMenu(DrawerMenu.eMenuTypes type) { m_NaviIface.onAddMenu(type); }
    protected void popMenuStack() { m_NaviIface.onPopMenuStack(); }
    protected void clearMenuStack() {
        m_NaviIface.onClearMenuStack();
    }
    protected void showContactList() {
        m_NaviIface.onShowContactList();
    }
}
