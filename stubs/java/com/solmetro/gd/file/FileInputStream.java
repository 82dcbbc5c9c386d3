// Stand-in for the runtime's secure container files (no encryption is simulated).
package com.solmetro.gd.file;

import java.io.FileNotFoundException;

/** Reads a container file. */
public class FileInputStream extends java.io.FileInputStream {
    public FileInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
