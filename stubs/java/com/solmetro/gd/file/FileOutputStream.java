// Stand-in for the runtime's secure container files (no encryption is simulated).
package com.solmetro.gd.file;

import java.io.FileNotFoundException;

/** Writes a container file, from its start or appending. */
public class FileOutputStream extends java.io.FileOutputStream {
    public FileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(file, append);
    }
}
