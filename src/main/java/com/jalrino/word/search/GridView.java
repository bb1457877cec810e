/*
 * Generates, restores, draws and plays a word-search puzzle inside a view. initialize sizes the
 * grid from the view's current size and the letter-size preference, so it must run after layout
 * and before newGame. newGame fills a fresh cell array on a worker thread through the static
 * generate, then posts start back to the UI thread. restoreGame parses the string that getGridDump
 * writes and also ends in start, which swaps in cells and words together and sets the clock.
 * Touches snap a drag to a straight line of cells, and on release findSelectedWord matches its two
 * ends against the words; onDraw paints found lines, the live selection and the letters.
 */
package com.jalrino.word.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The letter grid. It generates or restores a puzzle, draws it, and turns straight drags over the
 * letters into selections that find words.
 */
public class GridView extends View {

    /**
     * Called from start once a generated or restored grid is in place.
     */
    public interface OnGridReadyListener {
        void onGridReady();
    }

    /**
     * Called from findSelectedWord with the newly found word and the highlight color it was just
     * given.
     */
    public interface OnWordFoundListener {
        void onWordFound(Word word, int color);
    }

    /**
     * Row and column steps: across, down and both diagonals, then the same four backwards.
     */
    private static final int[][] DIRECTIONS = {{0, 1}, {1, 0}, {1, 1}, {-1, 1}, {0, -1}, {-1, 0}, {-1, -1}, {1, -1}};
    /**
     * Translucent highlights, handed to found words in turn.
     */
    private static final int[] COLORS = {0x80ff0000, 0x8000b000, 0x800040ff, 0x80ff8000, 0x80c000c0, 0x8000a0a0};
    /**
     * Translucent grey line drawn under the letters while a drag is in progress.
     */
    private static final int SELECTION_COLOR = 0x60808080;
    /**
     * Letter size in sp, used when the preference is missing or is not an integer.
     */
    private static final int DEFAULT_LETTER_SIZE = 18;
    /**
     * An upper bound only: a puzzle can end with fewer words if the placement tries run out first.
     */
    private static final int WORD_COUNT = 8;
    /**
     * Every random candidate uses up one try, whether it fits or not.
     */
    private static final int PLACEMENT_TRIES = 500;

    /**
     * Both listeners may stay null; each is checked before it is called.
     */
    private OnGridReadyListener gridReadyListener;
    private OnWordFoundListener wordFoundListener;
    /**
     * One Paint serves both lines and letters, so color, stroke width and text size are set again
     * before each use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * How many letters of the chosen size fit, for new puzzles.
     */
    private int rows, columns;
    /**
     * The puzzle's letters, null while none is ready.
     */
    GridCell[][] cells;
    /**
     * Replaced rather than cleared, so getWords hands out whichever list belongs to the current
     * puzzle.
     */
    private List<Word> words = new ArrayList<Word>();
    /**
     * Copied into newGame's worker at launch, so a change during generation only affects the next
     * puzzle.
     */
    private boolean reverseAllowed;
    /**
     * True from newGame until its posted runnable runs on the UI thread.
     */
    private boolean generating;
    /**
     * getTime subtracts startTime from now, or from solvedTime once solved, which freezes the
     * clock.
     */
    private long startTime, solvedTime;
    /**
     * selectionStart is non-null only between a press and its release; selectionEnd always lies on
     * a straight line from it.
     */
    private GridCell selectionStart, selectionEnd;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Centered text lets onDraw pass each cell's middle as the x of drawText.
        paint.setTextAlign(Paint.Align.CENTER);
        // Round caps let a highlight line cover the first and last letters fully.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnGridReadyListener(OnGridReadyListener listener) {
        gridReadyListener = listener;
    }

    public void setOnWordFoundListener(OnWordFoundListener listener) {
        wordFoundListener = listener;
    }

    /**
     * Affects only the next newGame; initialize overwrites it from the preferences.
     */
    public void setReverseAllowed(boolean reverseAllowed) {
        this.reverseAllowed = reverseAllowed;
    }

    /**
     * Reads the letter size and reverse preferences; each letter gets a square cell twice its size.
     */
    public void initialize() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        int letterSize = DEFAULT_LETTER_SIZE;
        try {
            // The empty default makes parseInt throw, which keeps the default size.
            letterSize = Integer.parseInt(preferences.getString("letterSize", ""));
        } catch (NumberFormatException ignored) { }
        reverseAllowed = preferences.getBoolean("reverse", false);

        // Converts sp to pixels and doubles the result: 18 sp at a scaled density of 2 gives 36 px
        // letters and 72 px cells.
        float cellSize = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, letterSize,
                getResources().getDisplayMetrics());
        // A width of 1080 px with 72 px cells gives 15 columns; Math.max keeps at least one row
        // and column while the view has no size yet.
        columns = Math.max(1, (int) (getWidth() / cellSize));
        rows = Math.max(1, (int) (getHeight() / cellSize));
    }

    public boolean canStartNewGame() {
        return !generating;
    }

    /**
     * Generates a puzzle off the UI thread, then shows it and calls onGridReady on the UI thread.
     */
    public void newGame() {
        // Set before the thread starts, so canStartNewGame refuses a second request until this one
        // is shown.
        generating = true;
        // With no cells, isInProgress is false and onDraw draws nothing, so touches are ignored
        // while a puzzle is being made.
        cells = null;
        words = new ArrayList<Word>();

        final WordSearchApplication application = (WordSearchApplication) getContext().getApplicationContext();
        // Sized from rows and columns as they stand now; generate fills it.
        final GridCell[][] newCells = new GridCell[rows][columns];
        final boolean reverse = reverseAllowed;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker touches only newCells and the list it returns, never the view's own
                // fields.
                final List<Word> newWords = generate(application.getDictionary(), newCells, reverse, new Random());
                // post moves the hand-over onto the UI thread, where every other method reads
                // these fields.
                post(new Runnable() {
                    @Override
                    public void run() {
                        generating = false;
                        // A time of 0 starts a fresh clock.
                        start(newCells, newWords, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the cells: words in straight lines, backwards too only when reverse is set, sharing a
     * cell only where their letters match, then random letters everywhere else.
     */
    static List<Word> generate(WordDictionary dictionary, GridCell[][] cells, boolean reverse, Random random) {
        // Requires at least one row, because cells[0] is read.
        int rows = cells.length, columns = cells[0].length;
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++)
                cells[row][column] = new GridCell(row, column);

        List<Word> words = new ArrayList<Word>();
        // Stops after 500 tries or once 8 words are placed, whichever comes first.
        for (int tries = 0; tries < PLACEMENT_TRIES && words.size() < WORD_COUNT; tries++) {
            // Capping the length at the longer side lets a word fit somewhere on that axis; a
            // candidate that still overruns the grid just costs a try.
            String text = dictionary.getRandomWord(random, Math.max(rows, columns));
            // A null word means the dictionary has no word short enough, so later tries could not
            // succeed either.
            if (text == null)
                break;

            // The first four steps all move right or straight down; only with reverse do the four
            // opposite steps become possible.
            int[] direction = DIRECTIONS[random.nextInt(reverse ? 8 : 4)];
            int row = random.nextInt(rows), column = random.nextInt(columns), last = text.length() - 1;
            // For CAT, last is 2; starting at (4,1) with step {-1,1} gives an end of (2,3).
            int endRow = row + direction[0] * last, endColumn = column + direction[1] * last;
            // Checking only the end is enough, because every cell between two in-grid cells on a
            // straight line is also in the grid.
            boolean fits = endRow >= 0 && endRow < rows && endColumn >= 0 && endColumn < columns;
            // A word whose text is already placed is rejected.
            for (Word word : words)
                fits &= !word.text.equals(text);
            // Words may cross only where they share a letter, for example a T placed over an
            // existing T.
            for (int i = 0; fits && i <= last; i++) {
                GridCell cell = cells[row + direction[0] * i][column + direction[1] * i];
                fits = cell.isEmpty() || cell.getLetter() == text.charAt(i);
            }
            if (!fits)
                continue;

            // Letters are written only after the whole line has passed the check, so a rejected
            // candidate leaves no partial word behind.
            for (int i = 0; i <= last; i++)
                cells[row + direction[0] * i][column + direction[1] * i].setLetter(text.charAt(i));
            // Word holds the actual cell objects, which findSelectedWord compares by identity.
            words.add(new Word(text, cells[row][column], cells[endRow][endColumn]));
        }

        // Every cell still empty gets an uppercase letter from A to Z.
        for (GridCell[] cellRow : cells)
            for (GridCell cell : cellRow)
                if (cell.isEmpty())
                    cell.setLetter((char) ('A' + random.nextInt(26)));
        return words;
    }

    private void start(GridCell[][] cells, List<Word> words, long time) {
        this.cells = cells;
        this.words = words;
        // Both times come from one clock reading: a restored time of 5000 puts startTime 5 seconds
        // back, so getTime reads about 5000 at once.
        solvedTime = SystemClock.elapsedRealtime();
        startTime = solvedTime - time;
        // Schedules onDraw for the new cells.
        invalidate();
        if (gridReadyListener != null)
            gridReadyListener.onGridReady();
    }

    /**
     * Rows and columns, the letters row by row, then for each word its text, first and last cell
     * and color (0 while not found): "2,3,CATXYZ;CAT,0,0,0,2,0".
     */
    public String getGridDump() {
        StringBuilder dump = new StringBuilder();
        // restoreGame reads back one character per cell, so the letters part depends on each cell
        // printing as exactly one character.
        dump.append(cells.length).append(',').append(cells[0].length).append(',');
        for (GridCell[] row : cells)
            for (GridCell cell : row)
                dump.append(cell);
        // Each word prints as its text, followed by start row and column, end row and column, then
        // color.
        for (Word word : words)
            dump.append(';').append(word).append(',').append(word.start.getRow()).append(',')
                    .append(word.start.getColumn()).append(',').append(word.end.getRow()).append(',')
                    .append(word.end.getColumn()).append(',').append(word.color);
        return dump.toString();
    }

    /**
     * Brings back the game saved as "grid" and "time"; false when there is none or it can't be read.
     */
    public boolean restoreGame() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The "time" key alone decides whether a saved game exists; if "grid" is missing, the
        // empty string fails to parse and false is returned.
        if (!preferences.contains("time"))
            return false;
        try {
            // parts[0] holds rows, columns and the letters; each later part is one word.
            String[] parts = preferences.getString("grid", "").split(";");
            String[] size = parts[0].split(",");
            // "2,3,CATXYZ" gives a grid of 2 rows and 3 columns.
            GridCell[][] cells = new GridCell[Integer.parseInt(size[0])][Integer.parseInt(size[1])];
            int columns = cells[0].length;
            // With 3 columns, i = 4 maps to row 1 and column 1 and takes the letter Y.
            for (int i = 0; i < cells.length * columns; i++)
                cells[i / columns][i % columns] = new GridCell(i / columns, i % columns, size[2].charAt(i));

            List<Word> words = new ArrayList<Word>();
            for (int i = 1; i < parts.length; i++) {
                String[] fields = parts[i].split(",");
                Word word = new Word(fields[0], cells[Integer.parseInt(fields[1])][Integer.parseInt(fields[2])],
                        cells[Integer.parseInt(fields[3])][Integer.parseInt(fields[4])]);
                // Found colors are all nonzero, so a color of 0 means the word is still to be
                // found.
                word.color = Integer.parseInt(fields[5]);
                word.found = word.color != 0;
                words.add(word);
            }
            // The saved milliseconds become the clock's head start.
            start(cells, words, preferences.getLong("time", 0));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public List<Word> getWords() {
        // The live list: found flags and colors change in place as words are found.
        return words;
    }

    private int foundCount() {
        int count = 0;
        for (Word word : words)
            if (word.found)
                count++;
        return count;
    }

    public boolean isSolved() {
        // With no cells nothing is solved; a grid with an empty word list counts as solved.
        return cells != null && foundCount() == words.size();
    }

    public boolean isInProgress() {
        return cells != null && !isSolved();
    }

    /**
     * Milliseconds played; the clock stops at the solve.
     */
    public long getTime() {
        // Once solved, solvedTime stays fixed and the result stops growing.
        return (isSolved() ? solvedTime : SystemClock.elapsedRealtime()) - startTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches go to other handlers when there is no puzzle or it is
        // already solved.
        if (!isInProgress())
            return false;

        // Scales the y position to a row and clamps it, so a drag outside the view snaps to an
        // edge cell: y = 250 in a 900 px view with 9 rows gives row 2.
        int row = Math.min(cells.length - 1, Math.max(0, (int) (event.getY() * cells.length / getHeight())));
        int column = Math.min(cells[0].length - 1, Math.max(0, (int) (event.getX() * cells[0].length / getWidth())));
        // Any other action leaves the selection as it is and only redraws.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectionStart = cells[row][column];
                selectionEnd = selectionStart;
                break;
            case MotionEvent.ACTION_MOVE:
                // Relies on a preceding ACTION_DOWN, because straighten reads selectionStart.
                selectionEnd = straighten(row, column);
                break;
            case MotionEvent.ACTION_UP:
                selectionEnd = straighten(row, column);
                // Must run before selectionStart is cleared, since it compares both ends.
                findSelectedWord();
                // onDraw checks only selectionStart, so clearing it hides the selection line.
                selectionStart = null;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * The cell nearest to the given one on a row, column or diagonal through the selection's start.
     */
    private GridCell straighten(int row, int column) {
        int rowSteps = row - selectionStart.getRow(), columnSteps = column - selectionStart.getColumn();
        // A step is snapped to the row or column when one offset is more than twice the other;
        // otherwise it becomes a diagonal as long as the smaller offset. From (2,2), a finger at
        // (7,4) gives 5 > 4, so the result is (7,2); a finger at (5,4) gives a 2-step diagonal to
        // (4,4). Neither offset grows, so the result stays inside the grid.
        if (Math.abs(rowSteps) > 2 * Math.abs(columnSteps))
            columnSteps = 0;
        else if (Math.abs(columnSteps) > 2 * Math.abs(rowSteps))
            rowSteps = 0;
        else {
            int steps = Math.min(Math.abs(rowSteps), Math.abs(columnSteps));
            rowSteps = Integer.signum(rowSteps) * steps;
            columnSteps = Integer.signum(columnSteps) * steps;
        }
        return cells[selectionStart.getRow() + rowSteps][selectionStart.getColumn() + columnSteps];
    }

    private void findSelectedWord() {
        for (Word word : words) {
            // Matches a drag in either direction and skips words already found, so repeating a
            // found word does nothing.
            if (!word.found && (word.start == selectionStart && word.end == selectionEnd
                    || word.start == selectionEnd && word.end == selectionStart)) {
                // Colors cycle by how many words were found before this one: the first gets
                // COLORS[0], and the seventh wraps back to it.
                word.color = COLORS[foundCount() % COLORS.length];
                word.found = true;
                // Finding the last word records the moment the clock stops.
                if (isSolved())
                    solvedTime = SystemClock.elapsedRealtime();
                if (wordFoundListener != null)
                    wordFoundListener.onWordFound(word, word.color);
                // A drag finds at most one word.
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cells == null)
            return;

        // Cell sizes come from the current view size, so the grid fills the view whatever size it
        // was generated for.
        float cellWidth = getWidth() / (float) cells[0].length, cellHeight = getHeight() / (float) cells.length;
        paint.setStrokeWidth(Math.min(cellWidth, cellHeight) * 0.8f);
        // Drawing order is found highlights, then the selection, then the letters on top of both.
        for (Word word : words)
            if (word.found)
                drawLine(canvas, word.start, word.end, word.color, cellWidth, cellHeight);
        if (selectionStart != null)
            drawLine(canvas, selectionStart, selectionEnd, SELECTION_COLOR, cellWidth, cellHeight);

        // Dark letters on the light theme's white, light letters on the dark theme's grey.
        boolean light = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString("theme", "light").equals("light");
        paint.setColor(light ? 0xff333333 : Color.WHITE);
        paint.setTextSize(Math.min(cellWidth, cellHeight) / 2);
        // ascent is negative, so subtracting half of ascent plus descent from the cell's middle
        // centers the glyphs vertically.
        float middle = (paint.ascent() + paint.descent()) / 2;
        for (GridCell[] row : cells)
            for (GridCell cell : row)
                canvas.drawText(cell.toString(), (cell.getColumn() + 0.5f) * cellWidth,
                        (cell.getRow() + 0.5f) * cellHeight - middle, paint);
    }

    private void drawLine(Canvas canvas, GridCell from, GridCell to, int color, float cellWidth, float cellHeight) {
        paint.setColor(color);
        // Runs from the center of one cell to the center of the other.
        canvas.drawLine((from.getColumn() + 0.5f) * cellWidth, (from.getRow() + 0.5f) * cellHeight,
                (to.getColumn() + 0.5f) * cellWidth, (to.getRow() + 0.5f) * cellHeight, paint);
    }
}
