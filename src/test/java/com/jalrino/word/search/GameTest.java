/*
 * Robolectric tests that play the game through the activity: they launch it, send touch drags to
 * cell centers, click menu items and dialog buttons, and idle the main looper to let timed UI run.
 * Comparing getGridDump strings before and after shows whether an action changed the puzzle. The
 * static helpers are also used by PromptsTest and SettingsTest.
 */
package com.jalrino.word.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * The same default preferences that GridView reads and writes.
     */
    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.grid);
    }

    /**
     * Sends a press on from, then a move and a release on to, so a single call makes one complete
     * selection.
     */
    static void drag(GridView grid, GridCell from, GridCell to) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            GridCell cell = action == MotionEvent.ACTION_DOWN ? from : to;
            // Places the touch at the cell's center, which onTouchEvent maps back to the same
            // cell: column 2 of 10 in 1000 px gives x = 250, and 250 * 10 / 1000 is 2.5, which
            // truncates to 2.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    (cell.getColumn() + 0.5f) * grid.getWidth() / grid.cells[0].length,
                    (cell.getRow() + 0.5f) * grid.getHeight() / grid.cells.length, 0));
        }
    }

    /**
     * Finds every word and lets the notification and the fade run out, which shows the end panel.
     */
    static void solve(Activity activity) {
        // Drags each word from its start to its end.
        for (Word word : grid(activity).getWords())
            drag(grid(activity), word.start, word.end);
        // Idling two seconds runs the delayed callbacks queued by the last find.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * True for a word running leftwards or straight up, which none of generate's first four steps
     * can produce.
     */
    static boolean runsBackwards(Word word) {
        return word.end.getColumn() < word.start.getColumn()
                || word.end.getColumn() == word.start.getColumn() && word.end.getRow() < word.start.getRow();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsAFreshPuzzleAndItsWords() throws Exception {
        Activity activity = StartApp.launch().get();

        // A fresh launch shows neither the splash nor the end panel.
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ending).getVisibility());
        assertTrue(grid(activity).isInProgress());
        ViewGroup wordsList = (ViewGroup) activity.findViewById(R.id.wordsList);
        // The list has one entry per word, and the first entry shows the first word's text.
        assertEquals(grid(activity).getWords().size(), wordsList.getChildCount());
        assertTrue(wordsList.getChildCount() > 0);
        assertEquals(grid(activity).getWords().get(0).toString(), ((TextView) wordsList.getChildAt(0)).getText());
        // The window keeps the screen on during play.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void theLandscapeLayoutListsTheWordsInOneRightAlignedColumn() throws Exception {
        ViewGroup wordsList = (ViewGroup) StartApp.launch().get().findViewById(R.id.wordsList);
        // The second entry sits below the first and is aligned right, which puts the entries in a
        // single column.
        int[] rules = ((RelativeLayout.LayoutParams) wordsList.getChildAt(1).getLayoutParams()).getRules();
        assertEquals(wordsList.getChildAt(0).getId(), rules[RelativeLayout.BELOW]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    @Test
    public void dragOverAWordFindsItAndAnyOtherDragChangesNothing() throws Exception {
        Activity activity = StartApp.launch().get();
        GridView grid = grid(activity);
        Word word = grid.getWords().get(0);
        String dump = grid.getGridDump();

        // A one-cell drag matches no word here and leaves the dump unchanged.
        drag(grid, word.start, word.start);
        assertEquals(dump, grid.getGridDump());

        // The reversed drag still finds the word, because findSelectedWord accepts either order of
        // ends.
        drag(grid, word.end, word.start);
        assertTrue(word.found);
        TextView notification = (TextView) activity.findViewById(R.id.notification);
        assertEquals(View.VISIBLE, notification.getVisibility());
        assertEquals(word.toString(), notification.getText());
        ViewGroup wordsList = (ViewGroup) activity.findViewById(R.id.wordsList);
        // The found word's entry is the last child and is struck through.
        TextView entry = (TextView) wordsList.getChildAt(wordsList.getChildCount() - 1);
        assertEquals(word.toString(), entry.getText());
        assertTrue((entry.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        dump = grid.getGridDump();
        // Dragging a word that is already found changes nothing.
        drag(grid, word.start, word.end);
        assertEquals(dump, grid.getGridDump());

        // After two seconds, the notification is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, notification.getVisibility());
    }

    @Test
    public void solvingShowsTheTimeAndFilesANamedBestTimeUnderTheLetterSize() throws Exception {
        // The letter size also names the best-times key read below.
        preferences().edit().putString("letterSize", "18").apply();
        Activity activity = StartApp.launch().get();
        // Seven idle seconds before solving make the recorded time 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        solve(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ending).getVisibility());
        assertEquals(View.INVISIBLE, grid(activity).getVisibility());
        assertEquals(activity.getString(R.string.time_score, 7),
                ((TextView) activity.findViewById(R.id.timeScore)).getText().toString());
        // The first log under the analytics tag reports the score.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("post_score"));
        // The saved grid is removed once the puzzle is solved.
        assertFalse(preferences().contains("grid"));

        AlertDialog dialog = latestDialog();
        // The name dialog can't be dismissed without a button.
        assertFalse(shadowOf(dialog).isCancelable());
        ((EditText) shadowOf(dialog).getView()).setText("A~n|n");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        TableLayout table = (TableLayout) activity.findViewById(R.id.bestTimes);
        // The table shows the name exactly as typed, while the stored entry below has the tilde
        // and bar removed.
        assertEquals("A~n|n", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
        BestTimes saved = new BestTimes();
        saved.load(preferences().getString("bestTimes-18", ""));
        assertEquals("Ann", saved.getEntries().get(0).name);
        assertEquals(7, saved.getEntries().get(0).score);
    }

    @Test
    public void newGameAsksFromTheMenuAndIsRefusedWhileOneIsMade() throws Exception {
        Activity activity = StartApp.launch().get();
        String dump = grid(activity).getGridDump();
        shadowOf(activity).clickMenuItem(R.id.new_game);
        // Declining the prompt keeps the puzzle.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(dump, grid(activity).getGridDump());

        shadowOf(activity).clickMenuItem(R.id.new_game);
        // Confirming builds a different puzzle, which waitForGrid waits for.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        StartApp.waitForGrid(activity);
        assertNotEquals(dump, grid(activity).getGridDump());

        preferences().edit().putString("grid", dump).putLong("time", 1000).commit();
        View newGame = activity.findViewById(R.id.newGame);
        // With both "grid" and "time" stored, the button clears both.
        newGame.performClick();
        assertFalse(preferences().contains("grid") || preferences().contains("time"));
        preferences().edit().putString("grid", dump).commit();
        // With only "grid" stored, the button leaves it as it was.
        newGame.performClick();
        assertEquals(dump, preferences().getString("grid", null));
    }

    @Test
    public void aGameLeftAndResumedComesBackTheSame() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        GridView grid = grid(controller.get());
        // Finds the second word, then lets five seconds pass before leaving.
        drag(grid, grid.getWords().get(1).start, grid.getWords().get(1).end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String dump = grid.getGridDump();
        controller.pause().stop().destroy();

        grid = grid(StartApp.launch().get());
        assertEquals(dump, grid.getGridDump());
        assertTrue(grid.getWords().get(1).found);
        // The restored clock resumes at about 5000 ms, within 100 ms.
        assertEquals(5000, grid.getTime(), 100);
    }

    @Test
    public void wordsLieInsideTheGridAndRunBackwardsOnlyWhenAllowed() {
        // Calls generate directly on a 9 by 7 grid with 20 seeds per setting, so the results
        // repeat run to run.
        WordDictionary dictionary = ((WordSearchApplication) RuntimeEnvironment.getApplication()).getDictionary();
        for (boolean reverse : new boolean[] {false, true}) {
            boolean backwards = false;
            for (int seed = 0; seed < 20; seed++) {
                GridCell[][] cells = new GridCell[9][7];
                for (Word word : GridView.generate(dictionary, cells, reverse, new Random(seed))) {
                    int rowStep = Integer.signum(word.end.getRow() - word.start.getRow());
                    int columnStep = Integer.signum(word.end.getColumn() - word.start.getColumn());
                    backwards |= runsBackwards(word);
                    for (int i = 0; i < word.toString().length(); i++) {
                        // Walks one step per letter from the start; the last step must reach the
                        // very cell object stored as the end.
                        GridCell cell = cells[word.start.getRow() + rowStep * i][word.start.getColumn() + columnStep * i];
                        assertEquals(word.toString().charAt(i), cell.getLetter());
                        if (i == word.toString().length() - 1)
                            assertSame(word.end, cell);
                    }
                }
            }
            // Backward words appear across the seeds exactly when reverse is set.
            assertEquals(reverse, backwards);
        }
    }

    @Test
    public void aMissingOrUnreadableSavedGameRestoresNothing() throws Exception {
        // "3,3,ABC" gives three letters for nine cells, so restoring it fails and launch starts a
        // fresh puzzle with a clock under 5000.
        preferences().edit().putString("grid", "3,3,ABC;CAT,0,0,0,2,0").putLong("time", 5000).commit();
        GridView grid = grid(StartApp.launch().get());
        assertTrue(grid.isInProgress());
        assertTrue(grid.getTime() < 5000);

        String dump = grid.getGridDump();
        // The saved game still cannot be brought back.
        assertFalse(grid.restoreGame());
        // The grid is valid in shape, but without "time" restoreGame gives up before reading it,
        // so the puzzle stays the same.
        preferences().edit().remove("time").putString("grid", dump.replace('A', 'B')).commit();
        assertFalse(grid.restoreGame());
        assertEquals(dump, grid.getGridDump());
    }
}
