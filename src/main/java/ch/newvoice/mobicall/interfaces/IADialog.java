/*
 * Callback interface with a single no-argument method for a dismissal notification.
 */
package ch.newvoice.mobicall.interfaces;

public interface IADialog {
    void onDismissed();
}
