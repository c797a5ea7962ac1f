/*
 * Nests an unchecked Exception class that shadows java.lang.Exception within remote_config.
 */
package com.dorvobex.pnet;

public class remote_config {
    public static class Exception extends RuntimeException {
    }
}
