/*
 * Abstract base that keeps the P2pConfig it is built with in c_3 for subclasses, which implement
 * a() and b().
 */
package com.galvilor.core.abs;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;

public abstract class h_2 {

    protected final P2pConfig c_3;

    public h_2(P2pConfig config, P2pStatisticsListener listener, boolean isHlsSupported) {
        c_3 = config;
    }

    public abstract long a();

    public abstract void b();
}
