/*
 * Base class for the menu handlers. The constructor stores the context and the back-press
 * listener, loads the application's shared preferences, and takes the service and application from
 * the context. That context must implement RecordsActivityInterface. Subclasses use these
 * protected fields to build dialogs, check the connection and call back into the activity.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.handler.NavigationHandler;
import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.interfaces.RecordsActivityInterface;

public abstract class MenuHandler extends NavigationHandler {

    protected MobiService m_mobiService;
    protected Context mContext;
    protected SharedPreferences m_sharedPreferences;
    protected RecordsActivityInterface m_RecordsActivityInterface;
    protected NApplication mApplication;

    protected DialogInterface.OnCancelListener m_BackPress;

    public MenuHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface navigation) {
        super(navigation);

        m_sharedPreferences = NApplication.getApplicationSharedPreferences();
        mContext = context;
        m_BackPress = backPress;

        // A context that does not implement RecordsActivityInterface makes this cast throw
        // ClassCastException during construction.
        m_RecordsActivityInterface = (RecordsActivityInterface) context;
        // Fetched once. Subclasses check it for null, so a null here leaves every
        // connection-dependent action on its error path for the lifetime of the handler.
        m_mobiService = m_RecordsActivityInterface.getMobiService();
        mApplication = m_RecordsActivityInterface.getNApplication();
    }

    protected String getString(int resource) {
        return mContext.getString(resource);
    }
}
