package com.dorvobex.pnet.async.http;

// the served AndroidAsync web socket, plus the ping callback getter this project adds
public interface WebSocket extends com.koushikdutta.async.http.WebSocket {
    PingCallback getPingCallback();
}
