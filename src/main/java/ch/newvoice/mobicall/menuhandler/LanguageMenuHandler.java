/*
 * Lets the user choose the interface language from nine fixed locales. The constructor builds
 * labels from Locale display names and pairs them with flag icons by index. The tap handler maps
 * the same index back to a language code and compares it with the stored "language" preference.
 * Only when the language differs does it pass the new locale to nvContextWrapper, close the dialog
 * and notify the records activity. show() reopens the single dialog built in the constructor.
 */
package ch.newvoice.mobicall.menuhandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

import ch.newvoice.mobicall.interfaces.NavigationInterface;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.Locale;

public class LanguageMenuHandler extends MenuHandler {

    private final ADialog m_menuLangSelect;

    public LanguageMenuHandler(Context context, DialogInterface.OnCancelListener backPress, NavigationInterface navigation) {
        super(context, backPress, navigation);

        // Labels come from Locale.getDisplayName(), so they are rendered in the device's default
        // locale at the moment the handler is constructed. The array order must match both the
        // icon array and the switch in the click handler.
        String[] _languages = new String[] {
                new Locale("en").getDisplayName(),  // United Kingdom
                new Locale("de").getDisplayName(),  // Germany
                new Locale("fr").getDisplayName(),  // France
                new Locale("tr").getDisplayName(),  // Turkey
                new Locale("zh").getDisplayName(),  // China
                new Locale("es").getDisplayName(),  // Spanien
                new Locale("nl").getDisplayName(),  // Holland
                new Locale("no").getDisplayName(),  // Norway
                new Locale("it").getDisplayName(),  // Italy
        };

        int[] _icons = new int[] {
                at.newvoice.mobicall.R.drawable.gb,
                at.newvoice.mobicall.R.drawable.de,
                at.newvoice.mobicall.R.drawable.fr,
                at.newvoice.mobicall.R.drawable.tr,
                at.newvoice.mobicall.R.drawable.cn,
                at.newvoice.mobicall.R.drawable.es,
                at.newvoice.mobicall.R.drawable.nl,
                at.newvoice.mobicall.R.drawable.no,
                at.newvoice.mobicall.R.drawable.it
        };

        m_menuLangSelect = new ADialog(mContext, true, m_BackPress);
        m_menuLangSelect.setType(ADialog.Type.list);
        m_menuLangSelect.setTitle(mContext.getString(R.string.menu_lang));
        m_menuLangSelect.setMessage("");
        m_menuLangSelect.setIcon(at.newvoice.mobicall.R.drawable.ic_menu_share);

        DialogListAdapter dla_lang = new DialogListAdapter(mContext, _languages, _icons);
        m_menuLangSelect.setAdapter(dla_lang);
        // Maps the list position back to a language code. Position 7 is labelled with the display
        // name of "no" but selects Locale("nb"), so that row is compared against a stored "nb".
        // Any position outside 0 to 8 falls back to English.
        m_menuLangSelect.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            Locale newLocale;
            // parse language
            switch (arg2) {
                case 0: newLocale = new Locale("en"); break;
                case 1: newLocale = new Locale("de"); break;
                case 2: newLocale = new Locale("fr"); break;
                case 3: newLocale = new Locale("tr"); break;
                case 4: newLocale = new Locale("zh"); break;
                case 5: newLocale = new Locale("es"); break;
                case 6: newLocale = new Locale("nl"); break;
                case 7: newLocale = new Locale("nb"); break;
                case 8: newLocale = new Locale("it"); break;
                default: newLocale = new Locale("en");
            }

            SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
            // When no language has been stored yet, the application's default language constant is
            // used for the comparison.
            String current_language = prefs.getString("language", NApplication.APP_LANGUAGE);

            // look if language changed
            if (newLocale.getLanguage().compareTo(current_language) == 0) {
                m_menuLangSelect.hide();
            }
            else {
                // Hands the handler's context and the chosen locale to nvContextWrapper.wrap
                // before the dialog is closed.
                nvContextWrapper.wrap(mContext, newLocale);

                m_menuLangSelect.hide();
                m_menuLangSelect.dismiss();

                // Notifies the records activity through its interface only after a real language
                // change, never when the same language is picked again.
                m_RecordsActivityInterface.onRefresh();
            }
        });
    }

    public void show() {
        m_menuLangSelect.show();
    }
}
