/*
 * Navigation callbacks that push a DrawerMenu menu type, pop or clear the menu stack, or show the
 * contact list.
 */
package ch.newvoice.mobicall.interfaces;

import ch.newvoice.mobicall.menuhandler.DrawerMenu;

public interface NavigationInterface {
    void onAddMenu(DrawerMenu.eMenuTypes menu);
    void onPopMenuStack();
    void onClearMenuStack();
    void onShowContactList();
}
