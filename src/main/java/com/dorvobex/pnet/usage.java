/*
 * Nests its own unchecked ArrayOutOfBoundsException, which is not any java.lang exception type.
 */
package com.dorvobex.pnet;

public class usage {
    public static class ArrayOutOfBoundsException extends RuntimeException {
    }
}
