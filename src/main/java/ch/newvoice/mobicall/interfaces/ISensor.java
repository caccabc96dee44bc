/*
 * Callback that receives a new numeric sensor value.
 */
package ch.newvoice.mobicall.interfaces;

public interface ISensor {
    void onValueChanged(double value);
}
