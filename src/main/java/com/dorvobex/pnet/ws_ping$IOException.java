package com.dorvobex.pnet;

public class ws_ping$IOException extends RuntimeException {
}
