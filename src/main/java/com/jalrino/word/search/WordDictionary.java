package com.jalrino.word.search;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The words of one language. The stream holds their count as an int, then each word as UTF.
 */
public class WordDictionary {

    private final String[] words;

    public WordDictionary(DataInputStream stream) throws IOException {
        words = new String[stream.readInt()];
        for (int i = 0; i < words.length; i++)
            words[i] = stream.readUTF();
    }

    /**
     * A random word of at most maxLength letters, or null when none is that short.
     */
    public String getRandomWord(Random random, int maxLength) {
        int first = random.nextInt(words.length);
        for (int i = 0; i < words.length; i++) {
            String word = words[(first + i) % words.length];
            if (word.length() <= maxLength)
                return word;
        }
        return null;
    }
}
