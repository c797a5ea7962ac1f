package com.galvilor.core.a;

import com.galvilor.core.abs.h_2;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;

import shared.vendor.logging.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class b extends h_2 {

    // 10s is reported unless b() was called since the last query
    private boolean reportDefault = true;

    public b(P2pConfig config, P2pStatisticsListener listener, boolean isHlsSupported) {
        super(config, listener, isHlsSupported);
    }

    public static P2pConfig getConfig(b instance) {
        return instance.c_3;
    }

    @Override
    public long a() {
        long buffered = reportDefault ? 10000 : 0;
        reportDefault = true;
        if (c_3.getPlayerInteractor() != null) {
            // the player is queried on the handler's thread, waiting at most 100 ms
            FutureTask<Long> task = new FutureTask<>(new BufferedDurationQuery(this));
            com.galvilor.core.p2p.h_2.a_4.post(task);
            long bufferedDuration;
            try {
                bufferedDuration = task.get(100, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
                bufferedDuration = 6000;
            }
            if (bufferedDuration >= 0) {
                Logger.log("onBufferedDuration: " + bufferedDuration);
                buffered = bufferedDuration;
            }
        }
        return buffered;
    }

    @Override
    public void b() {
        reportDefault = false;
    }
}
