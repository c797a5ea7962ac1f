/*
 * Unchecked exception without a message, so callers need not declare it.
 */
package com.dorvobex.pnet;

public class SilentException extends RuntimeException {
}
