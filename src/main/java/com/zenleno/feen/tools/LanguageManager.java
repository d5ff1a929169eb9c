package com.zenleno.feen.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The language of the app's texts: the device's default language.
 */
public class LanguageManager {

    /**
     * Sets the locale of the app's resources to the device's default one.
     */
    @SuppressWarnings("deprecation")
    public static void setAppLanguage(Context context) {
        Locale locale = Locale.getDefault();
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(locale);
        else
            configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The language code (e.g. "en", "ar") of the locale the app's resources use.
     */
    @SuppressWarnings("deprecation")
    public static String getUsedLanguage(Context context) {
        Locale locale = null;
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!configuration.getLocales().isEmpty())
                locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        if (locale == null || locale.getLanguage().length() == 0)
            locale = Locale.getDefault();
        return locale.getLanguage();
    }
}
