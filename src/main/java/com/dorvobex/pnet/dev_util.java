/*
 * Nests an unchecked Exception class that shadows java.lang.Exception inside dev_util.
 */
package com.dorvobex.pnet;

public class dev_util {
    public static class Exception extends RuntimeException {
    }
}
