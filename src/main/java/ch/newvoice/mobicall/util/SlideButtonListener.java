package ch.newvoice.mobicall.util;

/**
 * Hears a SlideButton slid to its end.
 */
public interface SlideButtonListener {
    void handleSlide();
}
