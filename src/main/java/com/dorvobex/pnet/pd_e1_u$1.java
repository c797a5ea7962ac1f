package com.dorvobex.pnet;

// Returns the text that it is handed: the strings it would reveal stay hidden.
public class pd_e1_u$1 {
    public static String toString(int key, String text) {
        return text;
    }

    public static int toString_2() {
        return 7;
    }
}
