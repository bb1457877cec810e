/*
 * Robolectric tests for the two prompts beyond the game: the request to rate the app after a
 * solve, and the cookies notice that depends on the default time zone. The rate checks play whole
 * puzzles through GameTest's helpers, then record which dialog, if any, follows the saved name.
 * Results are read back from the default preferences and from a separate "localPreferences" file.
 */
package com.jalrino.word.search;

import static com.jalrino.word.search.GameTest.click;
import static com.jalrino.word.search.GameTest.latestDialog;
import static com.jalrino.word.search.GameTest.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * Plays a new puzzle to its end, saves the name, and returns the rate prompt, or null when none
     * shows within three seconds.
     */
    private static AlertDialog solveAndWaitForThePrompt(Activity activity) throws InterruptedException {
        // Starts a new puzzle first, so each call solves a fresh one.
        activity.findViewById(R.id.newGame).performClick();
        StartApp.waitForGrid(activity);
        GameTest.solve(activity);
        // Confirms the best-time name dialog shown at the end of the solve.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog nameDialog = latestDialog();
        // No new dialog may appear within 2.9 seconds; a prompt counts only if it shows by 3.1
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertSame(nameDialog, latestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return latestDialog() == nameDialog ? null : latestDialog();
    }

    @Test
    public void theRatePromptComesAfterEachSolveUntilRatedOrDeclined() throws Exception {
        Activity activity = StartApp.launch().get();
        AlertDialog prompt = solveAndWaitForThePrompt(activity);
        assertEquals(activity.getString(R.string.rate_word_search), shadowOf(prompt).getTitle());
        // The neutral button postpones: nothing is recorded, so the next solve asks again.
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(preferences().contains("rateDone"));

        click(solveAndWaitForThePrompt(activity), AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences().getBoolean("rateDone", false));
        // Accepting opens a view intent with the market scheme.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());

        preferences().edit().remove("rateDone").commit();
        // Declining is recorded the same way as rating.
        click(solveAndWaitForThePrompt(activity), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(preferences().getBoolean("rateDone", false));

        // Once rateDone is set, no prompt follows a solve.
        assertNull(solveAndWaitForThePrompt(activity));
    }

    @Test
    public void theCookiesNoticeShowsFromUtcToUtcPlusFourUntilOk() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // UTC+4 lies in the range where the notice shows.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
            ActivityController<? extends Activity> controller = StartApp.launch();
            SharedPreferences local = controller.get().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            AlertDialog notice = latestDialog();
            assertEquals(controller.get().getString(R.string.cookies_title), shadowOf(notice).getTitle());
            controller.pause().resume();
            // Resuming again shows a new notice while it is still unanswered.
            assertNotSame(notice, latestDialog());
            click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
            // The neutral button marks the notice as seen in the separate local preferences file.
            assertFalse(local.getBoolean("isFirstRun", true));
            notice = latestDialog();
            controller.pause().resume();
            // After that, a resume brings up no new dialog.
            assertSame(notice, latestDialog());

            local.edit().clear().commit();
            ShadowDialog.reset();
            // With UTC-5 and the local file cleared, no notice shows, yet isFirstRun is still set
            // to false.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            controller.pause().resume();
            assertNull(latestDialog());
            assertFalse(local.getBoolean("isFirstRun", true));
        } finally {
            // Restores the zone so that later tests run with the usual default.
            TimeZone.setDefault(zone);
        }
    }
}
