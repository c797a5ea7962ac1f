package com.dorvobex.pnet;

// Returns the text that it is handed: the strings it would reveal stay hidden.
public class pd$3 {
    public static String copyValueOf(String text, int key) {
        return text;
    }

    public static int copyValueOf() {
        return 7;
    }
}
