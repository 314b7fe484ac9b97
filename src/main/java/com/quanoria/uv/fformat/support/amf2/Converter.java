package com.quanoria.uv.fformat.support.amf2;

import java.io.Externalizable;

/**
 * Implementations of this class control (de)serialization behaviour.
 *
 * @see ClassObject    AMF Object representation
 *
 */
public interface Converter {

    /**
     * Converts received {@link ClassObject} to a high-level object, performing
     * special mapping.
     */
    Object toObject(final ClassObject object);

    /**
     * Converts an object to {@link ClassObject}.
     */
    ClassObject toClassObject(final Object object);

    Externalizable newExternalizable(final String className);

    String nameOf(final Externalizable externalizable);

}
