package com.dorvobex.pnet;

public class secure_conf$ParseException extends RuntimeException {
}
