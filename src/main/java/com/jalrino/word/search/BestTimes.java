/*
 * Keeps best times sorted by ascending score, with at most five kept after each addition, and
 * converts the list to and from a string of score~name pairs joined by pipes. load is the only
 * method that creates the list, so it must run before addEntry, serialize, renameEntry or
 * getEntries.
 */
package com.jalrino.word.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BestTimes {

    private TimeComparator comparator = new TimeComparator();
    private ArrayList<BestTime> entries;

    public int addEntry(BestTime entry) {
        entries.add(entry);
        // Collections.sort is stable, so a new entry that ties an existing score goes after it.
        Collections.sort(entries, comparator);
        // Trims to the first five after sorting. For example, with stored scores 10, 20, 30, 40,
        // 50, adding 60 sorts it to index 5 and it is removed here.
        while (entries.size() > 5)
            entries.remove(5);
        // BestTime does not override equals, so indexOf matches this exact object; it returns -1
        // when the entry was trimmed away, otherwise its 0-based rank.
        return entries.indexOf(entry);
    }

    public String serialize() {

        StringBuilder sb = new StringBuilder();

        for (BestTime entry : entries) {
            sb.append(entry.score);
            sb.append('~');
            sb.append(entry.name);
            sb.append('|');
        }

        // Removes the trailing pipe; an empty list serializes to "".
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    public void renameEntry(int position, String name) {
        // A new BestTime is built so the new name goes through the same separator stripping as the
        // constructor.
        entries.set(position, new BestTime(entries.get(position).score, name));
    }

    /**
     * Replaces any previous list; pieces that lack exactly one tilde, or whose score does not
     * parse as an int, are skipped without error.
     */
    public void load(String serialization) {
        entries = new ArrayList<BestTime>();

        String[] times = serialization.split("\\|");
        for (String time : times) {
            if (time.length() == 0)
                continue;

            String[] params = time.split("~");
            if (params.length == 2) {
                try {
                    entries.add(new BestTime(Integer.parseInt(params[0]), params[1]));
                } catch (Throwable ignored) { }
            }
        }
    }

    public ArrayList<BestTime> getEntries() {
        return entries;
    }

    public class TimeComparator implements Comparator<BestTime> {

        @Override
        public int compare(BestTime time1, BestTime time2) {
            // Ascending order puts the lowest score first.
            return time1.score < time2.score ? -1 : time1.score > time2.score ? 1 : 0;
        }
    }
}
