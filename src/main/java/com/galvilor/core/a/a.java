package com.galvilor.core.a;

import java.util.concurrent.Callable;

class a implements Callable<Long> {

    private final b a;

    a(b instance) {
        a = instance;
    }

    @Override
    public Long call() {
        return b.a(a).getPlayerInteractor().onBufferedDuration();
    }
}
