/*
 * Robolectric tests for the settings: the screen opened from the menu, an immediate theme change
 * of the game's background, letter size and reverse reaching newly made puzzles, and the
 * dictionary chosen by the language preference or else the device locale. They change values in
 * the default preferences and then watch the running activity or the application's dictionary
 * respond.
 */
package com.jalrino.word.search;

import static com.jalrino.word.search.GameTest.grid;
import static com.jalrino.word.search.GameTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsOpenFromTheMenuWithTheirFourKeys() throws Exception {
        Activity activity = StartApp.launch().get();
        shadowOf(activity).clickMenuItem(R.id.settings);
        // The menu item starts an intent, which is then used to build the settings activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();

        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Each of the four keys must have a preference on the screen.
        for (String key : new String[] {"theme", "reverse", "letterSize", "language"})
            assertNotNull(key, settings.findPreference(key));
    }

    @Test
    public void aThemeChangeTurnsTheBackgroundAtOnce() throws Exception {
        ActivityController<? extends Activity> closed = StartApp.launch();
        View closedBackground = closed.get().findViewById(R.id.backgroundView);
        // The first screen is destroyed before the theme changes, so its background shows what a
        // closed screen does.
        closed.pause().stop().destroy();
        View background = StartApp.launch().get().findViewById(R.id.backgroundView);
        assertEquals(Color.WHITE, ((ColorDrawable) background.getBackground()).getColor());
        // commit, with no relaunch, is enough for the dark gray to appear.
        preferences().edit().putString("theme", "dark").commit();
        assertEquals(Color.DKGRAY, ((ColorDrawable) background.getBackground()).getColor());
        // A destroyed screen no longer follows the settings.
        assertEquals(Color.WHITE, ((ColorDrawable) closedBackground.getBackground()).getColor());
    }

    @Test
    public void letterSizeAndReverseReachNewPuzzles() throws Exception {
        preferences().edit().putString("letterSize", "14").commit();
        ActivityController<? extends Activity> controller = StartApp.launch();
        Activity activity = controller.get();
        // Column count at letter size 14, compared against 22 at the end.
        int columns = grid(activity).cells[0].length;

        controller.pause();
        preferences().edit().putString("letterSize", "22").commit();
        // The new size takes effect on resume.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        preferences().edit().putBoolean("reverse", true).commit();
        boolean backwards = false;
        // Up to ten new games are played until one contains a backward word, since any single game
        // might not.
        for (int game = 0; game < 10 && !backwards; game++) {
            activity.findViewById(R.id.newGame).performClick();
            StartApp.waitForGrid(activity);
            for (Word word : grid(activity).getWords())
                backwards |= GameTest.runsBackwards(word);
        }
        assertTrue(backwards);
        // Larger letters make larger cells, so fewer columns fit in the same width.
        assertTrue(grid(activity).cells[0].length < columns);
    }

    @Test
    public void languageChoosesTheDictionaryElseTheDeviceLocaleDoes() {
        WordSearchApplication application = (WordSearchApplication) RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.UK);
        assertTrue(words(application.getDictionary()).contains("COLOUR"));
        // A locale with no dictionary of its own falls back to one that spells COLOR.
        Locale.setDefault(Locale.FRANCE);
        assertTrue(words(application.getDictionary()).contains("COLOR"));
        // The language preference overrides the device locale.
        preferences().edit().putString("language", "br").commit();
        assertTrue(words(application.getDictionary()).contains("CASA"));
    }

    private static Set<String> words(WordDictionary dictionary) {
        Set<String> words = new HashSet<String>();
        // A fixed seed and 5000 draws of up to 20 letters make the sampled word set the same on
        // every run.
        Random random = new Random(1);
        for (int i = 0; i < 5000; i++)
            words.add(dictionary.getRandomWord(random, 20));
        return words;
    }
}
