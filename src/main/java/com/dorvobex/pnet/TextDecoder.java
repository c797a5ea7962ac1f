package com.dorvobex.pnet;

// Returns the text that it is handed: the strings it would reveal stay hidden.
public class TextDecoder {
    public static String decode(int key, String text) {
        return text;
    }

    public static String toString(int key, String text) {
        return text;
    }

    public static int seed() {
        return 7;
    }
}
