/*
 * Callback that receives the data string read from a tag.
 */
package ch.newvoice.mobicall.interfaces;

public interface TagReadCallback {
    void onTagRead(String data);
}
