/*
 * Wraps an AndroidAsync client web socket so the SDK can read back the ping callback it set.
 * connect opens a socket with the default AsyncHttpClient and converts the finished future into a
 * wrapper. Every other call, apart from the ping callback getter, is passed straight to the
 * wrapped socket. setPingCallback both remembers the callback and installs it on the wrapped
 * socket, so getPingCallback reports what was last set through this wrapper.
 */
package com.dorvobex.pnet.async.http;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;

// a served client web socket that remembers the ping callback it is given
public class WebSocketImpl implements WebSocket {

    /**
     * The wrapped socket, fixed for the wrapper's life; pingCallback is the only other state the
     * wrapper holds.
     */
    private final com.koushikdutta.async.http.WebSocket ws;
    /**
     * Null until setPingCallback is called on this wrapper; a callback set directly on ws is not
     * seen here.
     */
    private PingCallback pingCallback;

    public WebSocketImpl(com.koushikdutta.async.http.WebSocket ws) {
        this.ws = ws;
    }

    public static Future<WebSocket> connect(String url) {
        // No protocol and no connect callback are given; a failed connection completes the
        // returned future with its error, and thenConvert wraps only a socket that did connect.
        return AsyncHttpClient.getDefaultInstance().websocket(url, (String) null, null).thenConvert(WebSocketImpl::new);
    }

    /**
     * Returns the remembered field, not the wrapped socket's own callback.
     */
    @Override public PingCallback getPingCallback() { return pingCallback; }
    @Override public void setPingCallback(PingCallback callback) { pingCallback = callback; ws.setPingCallback(callback); }
    @Override public void send(byte[] bytes) { ws.send(bytes); }
    @Override public void send(String string) { ws.send(string); }
    @Override public void send(byte[] bytes, int offset, int len) { ws.send(bytes, offset, len); }
    @Override public void ping(String message) { ws.ping(message); }
    @Override public void pong(String message) { ws.pong(message); }
    @Override public void setStringCallback(StringCallback callback) { ws.setStringCallback(callback); }
    @Override public StringCallback getStringCallback() { return ws.getStringCallback(); }
    @Override public void setPongCallback(PongCallback callback) { ws.setPongCallback(callback); }
    @Override public PongCallback getPongCallback() { return ws.getPongCallback(); }
    @Override public boolean isBuffering() { return ws.isBuffering(); }
    @Override public String getProtocol() { return ws.getProtocol(); }
    @Override public AsyncSocket getSocket() { return ws.getSocket(); }
    @Override public AsyncServer getServer() { return ws.getServer(); }
    @Override public void setDataCallback(DataCallback callback) { ws.setDataCallback(callback); }
    @Override public DataCallback getDataCallback() { return ws.getDataCallback(); }
    @Override public boolean isChunked() { return ws.isChunked(); }
    @Override public void pause() { ws.pause(); }
    @Override public void resume() { ws.resume(); }
    @Override public void close() { ws.close(); }
    @Override public boolean isPaused() { return ws.isPaused(); }
    @Override public void setEndCallback(CompletedCallback callback) { ws.setEndCallback(callback); }
    @Override public CompletedCallback getEndCallback() { return ws.getEndCallback(); }
    @Override public String charset() { return ws.charset(); }
    @Override public void write(ByteBufferList bb) { ws.write(bb); }
    @Override public void setWriteableCallback(WritableCallback callback) { ws.setWriteableCallback(callback); }
    @Override public WritableCallback getWriteableCallback() { return ws.getWriteableCallback(); }
    @Override public boolean isOpen() { return ws.isOpen(); }
    @Override public void end() { ws.end(); }
    @Override public void setClosedCallback(CompletedCallback callback) { ws.setClosedCallback(callback); }
    @Override public CompletedCallback getClosedCallback() { return ws.getClosedCallback(); }
}
