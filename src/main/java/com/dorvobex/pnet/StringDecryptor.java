package com.dorvobex.pnet;

// Returns the text that it is handed: the strings it would reveal stay hidden.
public class StringDecryptor {
    public static String decrypt(int key, String text) {
        return text;
    }

    public static int seed() {
        return 7;
    }
}
