package com.galvilor.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.a.b;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.PlayerInteractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;

// A player that has loaded 8 s ahead of its position hands its interactor to the engine piece,
// which asks it (on the main looper) how much is buffered.
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    static class Player implements PlayerInteractor {
        long position, loaded;

        void play(long ms) {
            position += ms;
            loaded = position + 8000;
        }

        @Override
        public long onBufferedDuration() {
            return loaded - position;
        }
    }

    @Test
    public void play() throws Exception {
        Player player = new Player();
        player.play(2000);
        b engine = new b(new P2pConfig(player), null, true);
        FutureTask<Long> call = new FutureTask<>(engine::a);
        new Thread(call).start();
        while (!call.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        System.out.println("buffered duration: " + call.get() + " ms");
    }
}
