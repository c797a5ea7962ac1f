/*
 * Unchecked exception with no message; only its class name tells it apart.
 */
package com.dorvobex.pnet;

public class BcastArrayOutOfBoundsException extends RuntimeException {
}
