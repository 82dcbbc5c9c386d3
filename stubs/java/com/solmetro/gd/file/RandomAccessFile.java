// Stand-in for the runtime's secure container files (no encryption is simulated).
package com.solmetro.gd.file;

import java.io.FileNotFoundException;

/** Random access to a container file. */
public class RandomAccessFile extends java.io.RandomAccessFile {
    public RandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
