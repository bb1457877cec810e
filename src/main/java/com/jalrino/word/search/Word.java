package com.jalrino.word.search;

/**
 * One word to find and the cells it runs between. Its color is set once it is found.
 */
public class Word {

    public boolean found;

    final String text;
    final GridCell start;
    final GridCell end;
    int color;

    public Word(String text, GridCell start, GridCell end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String toString() {
        return text;
    }
}
