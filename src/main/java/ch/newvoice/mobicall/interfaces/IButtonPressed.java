/*
 * Callback that passes on a key code together with its Android KeyEvent.
 */
package ch.newvoice.mobicall.interfaces;

import android.view.KeyEvent;

public interface IButtonPressed {
    void onKeyPressed(int keyCode, KeyEvent event);
}
