package com.dorvobex.pnet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Appends each text it is given as one line encrypted with util's cipher (util.decrypt reads it back).
public class EncryptedFileWriter extends FileWriter {
    public EncryptedFileWriter(File file) throws IOException {
        super(file, true);
    }

    @Override
    public void write(String str) throws IOException {
        super.write(util.encrypt(str) + "\n");
    }
}
