/*
 * Runs the word search screen by wiring a GridView to listeners that rebuild the word list when a
 * grid becomes ready or a word is found. When the last word's notification animation ends, the
 * grid fades out and the ending panel shows the time and a best-times table. An unfinished game is
 * saved under "grid" and "time" in the default shared preferences on pause, and those keys are
 * removed on restart or solve. On resume, the grid restores that game or starts a new one.
 * Preference changes recolor the background and update the reverse-word setting while the screen
 * is open.
 */
package com.jalrino.word.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimeZone;

public class WordSearchActivity extends AppCompatActivity implements
        OnSharedPreferenceChangeListener {

    /**
     * Reloaded from preferences on each solve, so it holds only the list for the current letter
     * size.
     */
    private final BestTimes bestTimes = new BestTimes();

    private RelativeLayout wordsList;
    private GridView grid;
    private FirebaseAnalytics analytics;

    /**
     * Rebuilds the word list and then hides the splash and ending panels, which restartGame and
     * onResume show before a new grid is made.
     */
    private GridView.OnGridReadyListener gridReadyListener = new GridView.OnGridReadyListener() {
        @Override
        public void onGridReady() {
            populateWordList();
            findViewById(R.id.splash).setVisibility(View.GONE);
            findViewById(R.id.ending).setVisibility(View.GONE);
        }
    };

    /**
     * Rebuilding the list after the notification moves the found word into the struck-through
     * group.
     */
    private GridView.OnWordFoundListener wordFoundListener = new GridView.OnWordFoundListener() {
        @Override
        public void onWordFound(Word word, int color) {
            showNotification(word, color);
            populateWordList();
        }
    };

    private void showNotification(Word word, int color) {
        final TextView notification = (TextView) findViewById(R.id.notification);
        notification.setText(word.toString());
        notification.setVisibility(View.VISIBLE);
        // The OR forces full opacity, so a color passed with zero alpha, e.g. 0x00ff0000, is shown
        // as 0xffff0000.
        notification.setTextColor(0xff000000 | color);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.moveandfadeout);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                notification.setVisibility(View.GONE);

                // The solved check waits until the animation ends, so the last word's notification
                // plays out before the grid fades and the ending appears.
                if (grid.isSolved())
                    fadeOutGrid();
            }
        });
        notification.startAnimation(animation);
    }

    private void restartGame() {
        // Nothing happens when the grid reports it cannot start a new game.
        if (grid.canStartNewGame()) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // Removing the saved game means a later resume will not bring the old puzzle back.
            editor.remove("grid").remove("time").apply();

            findViewById(R.id.splash).setVisibility(View.VISIBLE);
            findViewById(R.id.ending).setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            grid.newGame();
        }
    }

    /**
     * Rebuilds every word view from scratch using one of two arrangements. If the layout has a
     * words_vertical view, the words form a single right-aligned column; otherwise they form two
     * rows. Unfound words come first in dark text, followed by found words in gray with
     * strike-through. View ids start at 100 and serve as RelativeLayout anchors for the next view.
     */
    private void populateWordList() {
        wordsList.removeAllViews();

        // Converts 3 and 2 density-independent pixels to pixels, rounded to the nearest integer.
        // For example, at density 1.5, 3 × 1.5 + 0.5 = 5.0 gives 5.
        int wordViewHorizontalPadding = (int)(3 * getResources().getDisplayMetrics().density + 0.5f);
        int wordViewVerticalPadding = (int)(2 * getResources().getDisplayMetrics().density + 0.5f);

        if (findViewById(R.id.words_vertical) != null) {

            TextView wordView = null, previousView = null;

            // id is not reset between the two loops, so the first found word is anchored below the
            // last unfound one.
            int id = 100;
            for (Word word : grid.getWords()) {

                if (word.found)
                    continue;

                wordView = new TextView(this);
                wordView.setTextSize(15);
                wordView.setText(word.toString());
                wordView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                wordView.setPadding(wordViewHorizontalPadding, wordViewVerticalPadding, wordViewHorizontalPadding, wordViewVerticalPadding);
                wordView.setTextColor(Color.argb(255, 51, 51, 51));

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The first view is pinned to the top right, and each later view goes below the
                // one before it.
                if (id == 100) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                }
                else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.BELOW, previousView.getId());
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                }

                wordsList.addView(wordView);
                previousView = wordView;
                id++;
            }

            // If every word is found, id is still 100 here, so the first found word takes the top
            // position.
            for (Word word : grid.getWords()) {

                if (!word.found)
                    continue;

                wordView = new TextView(this);
                wordView.setTextSize(15);
                wordView.setText(word.toString());
                wordView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                wordView.setPadding(wordViewHorizontalPadding, wordViewVerticalPadding, wordViewHorizontalPadding, wordViewVerticalPadding);
                wordView.setPaintFlags(wordView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                wordView.setTextColor(Color.argb(255, 150, 150, 150));

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (id == 100) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                }
                else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.BELOW, previousView.getId());
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                }

                wordsList.addView(wordView);
                previousView = wordView;
                id++;
            }
        }
        else {

            // Two-row arrangement in which each view's position depends on whether its id is even
            // or odd.
            TextView evenWordView = null, oddWordView = null, previousView;

            int id = 100;
            for (Word word : grid.getWords()) {

                if (word.found)
                    continue;

                // even ids form the top row, odd ids the row below them
                previousView = (id > 101) ? evenWordView : null;

                TextView wordView = new TextView(this);
                wordView.setTextSize(15);
                wordView.setText(word.toString());
                wordView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                wordView.setPadding(wordViewHorizontalPadding, wordViewVerticalPadding, wordViewHorizontalPadding, wordViewVerticalPadding);
                wordView.setTextColor(Color.argb(255, 51, 51, 51));

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Traced for five words A to E: A (100) is top-left, B (101) is under A, C (102)
                // is right of A, D (103) is under C and right of B, and E (104) is right of C.
                if (id == 100) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    evenWordView = wordView;
                }
                else if (id == 101) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.BELOW, 100);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    oddWordView = wordView;
                }
                else if (id % 2 == 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, previousView.getId());
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    evenWordView = wordView;
                }
                else {
                    // An odd view sits under the even view placed just before it, and right of the
                    // previous odd view so the bottom row does not overlap.
                    layoutParams.addRule(RelativeLayout.BELOW, previousView.getId());

                    if (oddWordView != null)
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, oddWordView.getId());

                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    oddWordView = wordView;
                }

                wordsList.addView(wordView);
                id++;
            }

            // Found words continue the same id sequence and reuse evenWordView and oddWordView, so
            // they extend both rows after the unfound words.
            for (Word word : grid.getWords()) {

                if (!word.found)
                    continue;

                previousView = (id > 101) ? evenWordView : null;

                TextView wordView = new TextView(this);
                wordView.setTextSize(15);
                wordView.setText(word.toString());
                wordView.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                wordView.setPadding(wordViewHorizontalPadding, wordViewVerticalPadding, wordViewHorizontalPadding, wordViewVerticalPadding);
                wordView.setPaintFlags(wordView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                wordView.setTextColor(Color.argb(255, 150, 150, 150));

                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (id == 100) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    evenWordView = wordView;
                }
                else if (id == 101) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.addRule(RelativeLayout.BELOW, 100);
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    oddWordView = wordView;
                }
                else if (id % 2 == 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, previousView.getId());
                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    evenWordView = wordView;
                }
                else {
                    layoutParams.addRule(RelativeLayout.BELOW, previousView.getId());

                    if (oddWordView != null)
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, oddWordView.getId());

                    wordView.setLayoutParams(layoutParams);
                    wordView.setId(id);
                    oddWordView = wordView;
                }

                wordsList.addView(wordView);
                id++;
            }
        }
    }

    /**
     * Clears the saved game, shows the time, logs it to analytics and inserts it into the
     * best-times list stored for the current letter size. If the time places in the top five, a
     * name prompt appears first; otherwise the rate prompt follows directly.
     */
    private void onPuzzleSolved() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("grid").remove("time").apply();

        TextView timeScore = (TextView) findViewById(R.id.timeScore);
        // Integer division truncates, so 83999 becomes 83.
        final int time = (int) (grid.getTime() / 1000);
        timeScore.setText(String.format(getString(R.string.time_score), time));
        findViewById(R.id.ending).setVisibility(View.VISIBLE);

        Bundle b = new Bundle();
        b.putLong("score", time);
        analytics.logEvent("post_score", b);

        int letterSize = 0;
        try {
            // A missing or non-numeric letterSize leaves 0, which selects the plain "bestTimes"
            // key.
            letterSize = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(this).getString("letterSize", ""));
        } catch (Throwable ignored) { }

        // For example, letterSize "14" gives the key "bestTimes-14", so each letter size keeps its
        // own list.
        final String sharedPreferenceId = (letterSize > 0) ? "bestTimes-" + String.valueOf(letterSize) : "bestTimes";

        bestTimes.load(PreferenceManager.getDefaultSharedPreferences(this).getString(sharedPreferenceId, ""));
        // The entry starts with an empty name; position is -1 when the time did not make the top
        // five.
        final int position = bestTimes.addEntry(new BestTime(time, ""));

        final TableLayout bestTimesTable = (TableLayout) findViewById(R.id.bestTimes);
        // Keeps the first child row and drops the rest, so solving again does not stack old rows.
        while (bestTimesTable.getChildCount() > 1)
            bestTimesTable.removeViewAt(1);

        final ArrayList<BestTime> entries = bestTimes.getEntries();

        // Rows are added in list order, so table child i + 1 shows entry i, which the save handler
        // relies on.
        for (int i=0; i<entries.size(); i++) {

            TableRow row = new TableRow(this);

            TextView nameView = new TextView(this);
            nameView.setTextColor(Color.DKGRAY);
            nameView.setText(entries.get(i).name);
            row.addView(nameView);

            TextView scoreView = new TextView(this);
            scoreView.setTextColor(Color.DKGRAY);
            scoreView.setText(String.valueOf(entries.get(i).score));
            row.addView(scoreView);

            bestTimesTable.addView(row);
        }

        // The dialog cannot be cancelled, so only Save closes it; until then the list is not
        // written back to preferences.
        if (position >= 0) {

            final Activity activity = this;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText nameInput = new EditText(this);
            builder.setView(nameInput).setMessage(R.string.enter_your_name)
                    .setCancelable(false)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The key is worked out again when Save is pressed, from the
                            // letterSize value at that moment.
                            int letterSize = 0;
                            try {
                                letterSize = Integer.parseInt(
                                        PreferenceManager.getDefaultSharedPreferences(activity).getString("letterSize", ""));
                            } catch (Throwable ignored) { }

                            final String sharedPreferenceId = (letterSize > 0) ? "bestTimes-" + String.valueOf(letterSize) : "bestTimes";

                            // renameEntry strips tildes and pipes from the stored name; the table
                            // row below is set from the raw input text.
                            bestTimes.renameEntry(position, nameInput.getText().toString());
                            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                    .putString(sharedPreferenceId, bestTimes.serialize()).apply();
                            // The + 1 skips the first row, which the clearing loop above kept.
                            TableRow row = (TableRow) bestTimesTable.getChildAt(position + 1);
                            ((TextView)row.getChildAt(0)).setText(nameInput.getText().toString());

                            // The rate prompt comes only after the name is saved, so two dialogs
                            // never open at once from this path.
                            showRateDialog();
                        }
                    });
            builder.show();
        }
        else {
            showRateDialog();
        }
    }

    /**
     * Offers a rating prompt 3 seconds later unless "rateDone" is already set. "Later" only
     * dismisses, so the prompt returns on the next solve, while OK and Never both set "rateDone".
     */
    private void showRateDialog() {
        // Holding the activity weakly lets the delayed task skip the dialog when the activity has
        // been collected or is finishing.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(this);

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rateDone", false)) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {

                        final Context context = activityRef.get();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(R.string.rate_word_search);
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(R.string.rate_message);
                        builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putBoolean("rateDone", true).apply();

                                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.example.wordsearch"));
                                // Opens the store link as a separate task that leaves no history
                                // entry.
                                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                // Any exception from startActivity, such as no app handling the
                                // market link, is ignored after "rateDone" has already been saved.
                                try {
                                    context.startActivity(rateIntent);
                                }
                                catch (Exception e) {
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                PreferenceManager.getDefaultSharedPreferences(context).edit()
                                        .putBoolean("rateDone", true).apply();
                            }
                        });
                        builder.show();
                    }
                }
            }, 3000);
        }
    }

    /**
     * INVISIBLE keeps the grid's layout space, and onPuzzleSolved runs only after the fade
     * finishes.
     */
    private void fadeOutGrid() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                grid.setVisibility(View.INVISIBLE);
                onPuzzleSolved();
            }
        });
        grid.startAnimation(fadeOut);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Keeps the display awake while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

        analytics = FirebaseAnalytics.getInstance(this);

        // Registered here and removed in onDestroy, so preference changes reach
        // onSharedPreferenceChanged for the whole life of the activity.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.new_game:

                // On API 11 and above a Yes/No confirmation comes first, while older versions
                // restart at once; both paths still go through canStartNewGame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.new_game_confirm)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    restartGame();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });
                    builder.show();
                }
                else
                    restartGame();

                return true;

            case R.id.settings:

                // Settings changes come back through onSharedPreferenceChanged rather than a
                // result callback.
                Intent preferencesActivity = new Intent(getBaseContext(), Preferences.class);
                startActivity(preferencesActivity);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Writes the "grid" and "time" keys that restartGame and onPuzzleSolved remove.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Only a game in progress is saved, so a solved or not-yet-started grid leaves nothing to
        // restore.
        if (grid.isInProgress()) {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("grid", grid.getGridDump()).putLong("time", grid.getTime()).apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // show cookies dialog on first run
        final SharedPreferences preferences = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // The first-run flag lives in the separate "localPreferences" file, not the default
        // preferences.
        if (preferences.getBoolean("isFirstRun", true)) {

            // only for time zones from UTC to UTC+4
            int timeZoneOffset = TimeZone.getDefault().getRawOffset();
            // getRawOffset excludes daylight saving, and 14400000 ms is 4 × 3600000, i.e. four
            // hours.
            if (timeZoneOffset >= 0 && timeZoneOffset <= 14400000)
                new AlertDialog.Builder(this)
                        .setTitle(R.string.cookies_title)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.cookies_message)
                        .setNeutralButton(R.string.cookies_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared only by the OK button, so closing the dialog
                                // another way, such as with back, shows it again on the next
                                // resume.
                                preferences.edit().putBoolean("isFirstRun", false).apply();
                            }
                        })
                        .show();
            else
                preferences.edit().putBoolean("isFirstRun", false).apply();
        }

        // Views are looked up and listeners attached on every resume, not once in onCreate.
        wordsList = (RelativeLayout) findViewById(R.id.wordsList);

        grid = (GridView) findViewById(R.id.grid);
        grid.setOnGridReadyListener(gridReadyListener);
        grid.setOnWordFoundListener(wordFoundListener);
        // The work is posted so it runs later on the UI thread, after onResume returns, rather
        // than inside it.
        grid.post(new Runnable() {
            @Override
            public void run() {

                grid.initialize();

                // If no game is restored, the splash is shown and a new game started;
                // gridReadyListener hides the splash again once the grid is ready.
                if (!grid.restoreGame()) {
                    findViewById(R.id.splash).setVisibility(View.VISIBLE);
                    findViewById(R.id.ending).setVisibility(View.GONE);
                    grid.setVisibility(View.VISIBLE);
                    grid.newGame();
                }
            }
        });

        // Hides the ending panel on each resume, including after a solve.
        findViewById(R.id.ending).setVisibility(View.GONE);
        findViewById(R.id.newGame).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                restartGame();
            }
        });

        // A missing "theme" counts as "light" and gives white; any other value gives dark gray.
        findViewById(R.id.backgroundView).setBackgroundColor(
                PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light").equals("light") ?
                        Color.WHITE : Color.DKGRAY);

        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        final AdView adBanner = (AdView) findViewById(R.id.adView);

        // Registers the emulator as a test device for ad requests.
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        adBanner.loadAd(adRequestBuilder.build());
    }

    /**
     * Runs for a change to any key in the default preferences, including this activity's own
     * writes of "grid", "time", best times and "rateDone", and re-applies the theme and reverse
     * setting each time.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String key) {

        findViewById(R.id.backgroundView).setBackgroundColor(
                PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light").equals("light") ?
                        Color.WHITE : Color.DKGRAY);

        grid.setReverseAllowed(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("reverse", false));

        // Forces a redraw so the new settings show without a new game.
        findViewById(R.id.grid).invalidate();
    }
}
