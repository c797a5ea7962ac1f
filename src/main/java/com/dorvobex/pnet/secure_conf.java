/*
 * Nests an unchecked ParseException, separate from java.text.ParseException, that needs no throws
 * clause.
 */
package com.dorvobex.pnet;

public class secure_conf {
    public static class ParseException extends RuntimeException {
    }
}
