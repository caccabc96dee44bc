package ch.newvoice.mobicall.interfaces;

/**
 * Implemented by components that react after a config file is handled.
 */
public interface IConfigManagement {

    /**
     * This is called when new config file has been loaded and everything was handled in it.
     */
    void onConfigParsed();

}
