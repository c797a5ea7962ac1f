package com.dorvobex.pnet;

// Returns the text that it is handed: the strings it would reveal stay hidden.
public class TextCodec {
    public static String copyValueOf(String text, int key) {
        return text;
    }
}
