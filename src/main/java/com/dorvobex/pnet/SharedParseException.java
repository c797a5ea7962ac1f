/*
 * Unchecked exception with just the default constructor and no message of its own.
 */
package com.dorvobex.pnet;

public class SharedParseException extends RuntimeException {
}
