/*
 * Declares no methods; it is only a type that the abs h_2 constructor takes.
 */
package com.galvilor.core.p2p;

public interface P2pStatisticsListener {
}
