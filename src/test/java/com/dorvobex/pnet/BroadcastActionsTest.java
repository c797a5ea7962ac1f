package com.dorvobex.pnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.dorvobex.pnet.BroadcastActions.BroadcastClient;
import com.dorvobex.pnet.BroadcastActions.BroadcastRelay;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActionsTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private Intent lastSent() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertSent(String action) {
        assertEquals(action, lastSent().getAction());
        assertEquals(app.getPackageName(), lastSent().getPackage());
    }

    private IntentFilter lastFilter(Class<?> receiverType) {
        List<ShadowApplication.Wrapper> receivers = shadowApp.getRegisteredReceivers();
        ShadowApplication.Wrapper last = receivers.get(receivers.size() - 1);
        assertTrue(receiverType.isInstance(last.broadcastReceiver));
        return last.intentFilter;
    }

    // the relay's ready answer runs the client's init callback; with every action the same, the client's receiver
    // takes its session branch instead, so the test runs that callback itself
    private static void connect(BroadcastClient client) {
        ((BroadcastClient.PendingCallback) BroadcastClient.getCallbacks(client)
                .get(BroadcastClient.getSessionToken(client))).run();
    }

    @Test
    public void clientRegistersAndSendsInit() {
        BroadcastClient client = new BroadcastClient(app);
        IntentFilter filter = lastFilter(BroadcastClient.ClientReceiver.class);
        for (String action : new String[] { BroadcastActions.getSessionAction(), BroadcastActions.getReadyAction(),
                BroadcastActions.getErrorAction(), BroadcastActions.getResultAction() })
            assertTrue(filter.hasAction(action));
        assertSent(BroadcastActions.getInitAction());
        assertTrue(util.errorLog.get_recent_logs().contains(BroadcastClient.getSessionToken(client)));
    }

    @Test
    public void requestWaitsUntilConnected() {
        BroadcastClient client = new BroadcastClient(app);
        int sent = shadowApp.getBroadcastIntents().size();
        client.request(new Bundle());
        assertEquals(sent, shadowApp.getBroadcastIntents().size());
        connect(client);
        assertTrue(client.isConnected());
        assertEquals(sent + 1, shadowApp.getBroadcastIntents().size());
        assertSent(BroadcastActions.getSendAction());
    }

    @Test
    public void relayRegistersAnnouncesAndSendsResult() {
        BroadcastRelay relay = new BroadcastRelay(app, "relay-1") {
            @Override
            public boolean shouldNotify(Bundle bundle) {
                return true;
            }

            @Override
            public Bundle handleRequest(Bundle bundle) {
                return bundle;
            }
        };
        IntentFilter filter = lastFilter(BroadcastRelay.RelayReceiver.class);
        assertTrue(filter.hasAction(BroadcastActions.getInitAction()) && filter.hasAction(BroadcastActions.getSendAction()));
        assertSent(BroadcastActions.getSessionAction());
        assertEquals("relay-1", lastSent().getStringExtra("")); // every extra has the blank key

        // the relay answers what reaches it (its announcement, a client's init) with its session id; every
        // delivery answers with another broadcast, so the looper runs a fixed number of steps
        new BroadcastClient(app);
        int sent = shadowApp.getBroadcastIntents().size();
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        List<Intent> after = shadowApp.getBroadcastIntents().subList(sent, shadowApp.getBroadcastIntents().size());
        assertTrue(after.stream().anyMatch(i -> "relay-1".equals(i.getStringExtra(""))));

        relay.sendResult(new Bundle());
        assertSent(BroadcastActions.getResultAction());
    }

    @Test
    public void disconnectSendsOnce() {
        BroadcastClient client = new BroadcastClient(app);
        connect(client);
        int sent = shadowApp.getBroadcastIntents().size();
        client.disconnect();
        client.disconnect();
        assertFalse(client.isConnected());
        assertEquals(sent + 1, shadowApp.getBroadcastIntents().size());
        assertSent(BroadcastActions.getInitAction());
        assertTrue(shadowApp.getRegisteredReceivers().isEmpty());
    }
}
