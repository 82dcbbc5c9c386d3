package com.solmetro.gt.gfe.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The class used for constructing an input stream for the services registry.
 * The added value of this class over its parent class is that it can restrict
 * the set of classes that could be deserialized from input stream.
 *
 */
public final class ServicesRegistryInputStream extends ObjectInputStream {

    /**
     * Constructs an Input stream.
     *
     * @param in the input stream to be used.
     */
    public ServicesRegistryInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * An overridden method that makes sure that only allowed classes
     * get deserialized, so that no arbitrary serialized object can be
     * read in place of the services registry.
     *
     * @see ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
     */
    @Override
    protected final Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
        String className = desc.getName();

        // Allow-list by exact class name. Any other class in the stream fails with
        // ClassNotFoundException, which the store reports as an IOException. A new class written
        // into the registry stream must be added here, or reads will fail.
        if (!className.equals(ALLOWED_CLASS1)
                && !className.equals(ALLOWED_CLASS2)
                && !className.equals(ALLOWED_CLASS3)) {
            throw new ClassNotFoundException();
        }

        return super.resolveClass(desc);
    }

    // These classes are allowed for services registry deserialization
    private static final String ALLOWED_CLASS1 =
            "com.solmetro.gt.gfe.util.ServicesRegistryEntry";
    private static final String ALLOWED_CLASS2 = "java.util.ArrayList";
    private static final String ALLOWED_CLASS3 =
            "com.solmetro.gt.gfe.util.ServiceItem";

}
