/*
 * Nests an IOException that, unlike java.io.IOException, is unchecked and so need not be declared.
 */
package com.dorvobex.pnet;

public class ws_ping {
    public static class IOException extends RuntimeException {
    }
}
