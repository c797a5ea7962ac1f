/*
 * Unchecked exception with only the default constructor, so it carries no message.
 */
package com.dorvobex.pnet;

public class BatteryException extends RuntimeException {
}
