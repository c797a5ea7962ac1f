package com.dorvobex.pnet;

public class remote_config$Exception extends RuntimeException {
}
