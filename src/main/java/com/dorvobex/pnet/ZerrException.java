/*
 * Unchecked exception with no message; only its type identifies the failure.
 */
package com.dorvobex.pnet;

public class ZerrException extends RuntimeException {
}
