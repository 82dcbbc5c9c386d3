package com.solmetro.gt.gfe.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The class used for constructing an output stream for the services registry,
 * the counterpart of ServicesRegistryInputStream.
 */
public final class ServicesRegistryOutputStream extends ObjectOutputStream {

    /**
     * Constructs an output stream.
     *
     * @param out the registry file's stream to be used.
     */
    public ServicesRegistryOutputStream(FileOutputStream out) throws IOException {
        super(out);
    }
}
