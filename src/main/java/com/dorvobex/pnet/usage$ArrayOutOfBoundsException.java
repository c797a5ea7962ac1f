package com.dorvobex.pnet;

public class usage$ArrayOutOfBoundsException extends RuntimeException {
}
