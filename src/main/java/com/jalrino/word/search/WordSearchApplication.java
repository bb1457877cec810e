/*
 * Chooses a dictionary language and loads the matching .dat asset into a WordDictionary held in
 * static fields, so later calls reuse it until the chosen language changes. A stored "language"
 * preference is used as is; without one, the device locale is mapped to a code and checked against
 * the supported list, falling back to "en".
 */
package com.jalrino.word.search;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

public class WordSearchApplication extends Application {

	/**
	 * Static, so the loaded dictionary and its language last across calls for as long as the
	 * process runs.
	 */
	private static WordDictionary dictionary;
	private static String loadedLanguage = null;

	public WordDictionary getDictionary() {

		final CharSequence[] supportedLanguages = getResources().getTextArray(R.array.entryvalues_language_preference);
		String language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("language", null);

		if (language == null) {

			// Locale mapping examples: "en_GB" becomes "gb", "pt_BR" becomes "br", and "de_DE" is
			// cut to "de".
			language = Locale.getDefault().toString();
			if (language.equals("en_GB"))
				language = "gb";
			else if (language.equals("pt_BR"))
				language = "br";
			else if (language.length() > 2)
				language = language.substring(0, 2);

			boolean languageSupported = false;
			for (CharSequence supportedLanguage : supportedLanguages) {
				languageSupported = language.equals(supportedLanguage);
				if (languageSupported)
					break;
			}

			// A locale code missing from the supported array is dropped here and replaced by "en"
			// below.
			if (!languageSupported)
				language = null;
		}

		if (language == null)
			language = "en";

		// Loads only on first use or when the language differs from the last one attempted.
		if (dictionary == null || !language.equals(loadedLanguage)) {

			// Set before loading, so a failed asset open leaves dictionary as it was, possibly null,
			// and that value is returned.
			loadedLanguage = language;
			DataInputStream stream;
			try {
				// The asset name is the language code plus ".dat", e.g. "en.dat"; an IOException
				// is caught and ignored.
				stream = new DataInputStream(getAssets().open(loadedLanguage + ".dat"));
				dictionary = new WordDictionary(stream);
				stream.close();
			} catch (IOException e) {
			}

		}
		return dictionary;
	}
}
