/*
 * A Callable that gets the player interactor from b.getConfig(source) and returns that
 * interactor's buffered duration.
 */
package com.galvilor.core.a;

import java.util.concurrent.Callable;

class BufferedDurationQuery implements Callable<Long> {

    private final b source;

    BufferedDurationQuery(b instance) {
        source = instance;
    }

    @Override
    public Long call() {
        return b.getConfig(source).getPlayerInteractor().onBufferedDuration();
    }
}
