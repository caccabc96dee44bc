/*
 * Callback for a detected movement, used by ManDown during testing.
 */
package ch.newvoice.mobicall.interfaces;

public interface IMovement {
    void onMovementDetected();
}
