/*
 * Stores a grid position and an optional letter, with the letter's String form cached for
 * toString; the char value 0 means the cell is empty and prints as a dot.
 */
package com.jalrino.word.search;

public class GridCell {

    private int row;
    private int column;
    private char letter;
    private String letterText;

    /**
     * This constructor leaves letter at 0, so the cell counts as empty until setLetter is called.
     */
    public GridCell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public GridCell(int row, int column, char letter) {

        this(row, column);

        setLetter(letter);
    }

    public void setLetter(char letter) {
        this.letter = letter;
        this.letterText = String.valueOf(letter);
    }

    public boolean isEmpty() {
        return letter == 0;
    }

    public char getLetter() {
        return letter;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String toString() {
        return letter == 0 ? "." : letterText;
    }
}
