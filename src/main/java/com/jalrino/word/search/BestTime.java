/*
 * Pairs a score with a name that has every tilde and pipe removed, since both characters are
 * separators in the saved form.
 */
package com.jalrino.word.search;

public class BestTime {

    public final int score;
    public String name;

    public BestTime(int pScore, String pName) {
        score = pScore;
        name = pName.replace("~", "").replace("|", "");
    }
}
