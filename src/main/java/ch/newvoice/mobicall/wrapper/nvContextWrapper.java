/*
 * Switches the app's display language. wrap stores the chosen language in the application's shared
 * preferences, applies the locale to a new configuration context and to the passed context's
 * resources, and returns the new context wrapped. getLanguage reads the value back under the same
 * "language" key.
 */
package ch.newvoice.mobicall.wrapper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

import java.util.Locale;

public class nvContextWrapper extends ContextWrapper {
    public nvContextWrapper(Context base) {
        super(base);
    }

    /**
     * Persists the language of the given locale and returns a context wrapper using that locale.
     */
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        Context newContext;
        // Stored before the configuration changes, so getLanguage already reports the new language
        // once wrap returns.
        persistLanguage(newLocale.getLanguage());
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            // On API 24 and later the single-entry locale list also becomes the process-wide
            // default, so this reaches beyond the returned context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            newContext = context.createConfigurationContext(configuration);

        } else {
            configuration.setLocale(newLocale);
            newContext = context.createConfigurationContext(configuration);
        }


        // The locale field and updateConfiguration also push the locale into the passed context's
        // own resources, so code still holding that context sees the same language as the returned
        // wrapper.
        configuration.locale = newLocale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return new ContextWrapper(newContext);
    }


    private static void persistLanguage(String language){
        // commit writes synchronously, so the value is stored before wrap continues; the key must
        // match the one read in getLanguage.
        NApplication.getApplicationSharedPreferences().edit().putString("language", language).commit();
        L.i("Language setting persisted: " + language);
    }


    /**
     * Returns the persisted language, or the application's default language if the preferences are unavailable.
     */
    public static String getLanguage() {
        SharedPreferences appSharedPref = NApplication.getApplicationSharedPreferences();
        if (appSharedPref != null) {
            // Falls back to the application default when no language has been stored yet.
            return appSharedPref.getString("language", NApplication.APP_LANGUAGE);
        } else {
            L.e("Fetching language from Shared Pref failed because Shared Pref is null! Use default english.");
            return NApplication.APP_LANGUAGE;
        }
    }
}
