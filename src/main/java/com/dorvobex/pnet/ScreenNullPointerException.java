/*
 * Unchecked exception built with no message, so its type alone carries meaning.
 */
package com.dorvobex.pnet;

public class ScreenNullPointerException extends RuntimeException {
}
