/*
 * Stores the language the user picks in the default shared preferences and applies it as the app
 * locale. getLanguage returns the stored tag, or the current default locale's language when
 * nothing is stored. setLocale parses a tag such as "pt-BR", makes it the process default, applies
 * it to a copy of the resource configuration, and saves the raw tag.
 */
package com.elrilio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Helper to change language
 */

public class LocaleHelper {

	/**
	 * Preference key shared by the read in getPersistedData and the write in persist.
	 */
	private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

	/**
	 * Get persisted language, falling back to system locale language
	 * @param context
	 * @return String persisted or system locale language
	 */
	public static String getLanguage(Context context) {
		return getPersistedData(context, Locale.getDefault().getLanguage());
	}

	/**
	 * Sets app language
	 * @param context
	 * @param language
	 * @return Context with updated language
	 */
	public static Context setLocale(Context context, String language) {

		// Only the first two parts are used: "pt-BR" gives Locale("pt", "BR"), "en" gives
		// Locale("en"), and "zh-Hant-TW" gives Locale("zh", "Hant").
		String[] localeLanguage = language.split("-");
		Locale   locale   = null != localeLanguage && localeLanguage.length > 1 ? new Locale(localeLanguage[0], localeLanguage[1]) : new Locale(localeLanguage[0]);
		Context  context1 = context;


		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		// From API 17 the returned Context carries the new locale and the caller must use it.
		// Below that the shared Resources are updated in place and the same context is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(locale);
			context1 = context.createConfigurationContext(configuration);
		} else {
			configuration.locale = locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		// The tag is saved as passed in, so getLanguage later returns "pt-BR" and not the Locale's
		// own form.
		persist(context, language);

		return context1;
	}

	private static String getPersistedData(Context context, String defaultLanguage) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
	}

	private static void persist(Context context, String language) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(SELECTED_LANGUAGE, language);
		editor.apply();
	}
}
