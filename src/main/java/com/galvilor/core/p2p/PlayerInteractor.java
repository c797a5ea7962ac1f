/*
 * Lets the host player report how much media it has buffered ahead.
 */
package com.galvilor.core.p2p;

public interface PlayerInteractor {

    long onBufferedDuration();
}
