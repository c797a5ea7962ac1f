// Stand-in for the SDK's web socket server (not in the files): a served AsyncHttpServer on a free port of 127.0.0.1
// that echoes strings, answers pings (the served parser pongs) and can go silent (stops reading its sockets).
package com.dorvobex.pnet.stub;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WsServer {
    private final AsyncHttpServer server = new AsyncHttpServer();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final AsyncServerSocket listener;

    public WsServer() throws Exception {
        server.websocket("/", (ws, request) -> {
            sockets.add(ws);
            ws.setStringCallback(ws::send);
        });
        listener = AsyncServer.getDefault().listen(InetAddress.getByName("127.0.0.1"), 0, server.getListenCallback());
    }

    public String url() {
        return "ws://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    public void goSilent() {
        for (WebSocket ws : sockets) AsyncServer.getDefault().post(ws::pause);
    }

    public void stop() {
        listener.stop();
        for (WebSocket ws : sockets) ws.close();
    }
}
