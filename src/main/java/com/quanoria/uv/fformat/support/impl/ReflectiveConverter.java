/*
 * Converts between plain Java objects and ClassObjects by copying public fields by name. On the
 * way in, only classes registered in the constructor are built. RecordSet is handled separately in
 * both directions through its serverInfo map form. Externalizable instances are created from a
 * registered class name using the no-argument constructor.
 */
package com.quanoria.uv.fformat.support.impl;

import com.quanoria.uv.fformat.support.amf2.ClassObject;
import com.quanoria.uv.fformat.support.amf2.Converter;
import com.quanoria.uv.fformat.support.amf2.RecordSet;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class ReflectiveConverter implements Converter {

    private final Map classes = new HashMap(16);

    /**
     * @param classes the only classes that typed objects and externalizable aliases are made into
     */
    public ReflectiveConverter(final Class... classes) {
        // Keys are fully qualified names from getName, the same form that toClassObject writes and
        // toObject looks up.
        for (final Class classz : classes) this.classes.put(classz.getName(), classz);
    }

    public ClassObject toClassObject(final Object object) {
        if (object instanceof RecordSet) {
            return new ClassObject(RecordSet.RECORD_SET_TYPE, RecordSet.writeServerInfo((RecordSet)(object)));
        }

        final Class  getClass  = object.getClass();
        final String className = getClass.getName();
        final Map    props     = new HashMap(16);

        // getFields covers public fields only, including inherited ones. A field whose read throws
        // is left out of the map.
        for (final Field field : getClass.getFields()) {
            try {
                props.put(field.getName(), field.get(object));
            } catch (Exception exception) {
            }
        }

        return new ClassObject(className, props);
    }

    public Object toObject(final ClassObject object) {
        if (RecordSet.RECORD_SET_TYPE.equals(object.className)) {
            return RecordSet.readServerInfo(new RecordSet(), object.properties);
        }

        final Class classz = (Class) classes.get(object.className);
        // An unregistered class name returns the ClassObject unchanged, as does any failure below.
        if (classz == null) return object;

        try {
            final Object result = classz.newInstance();

            for (final Field field : classz.getFields()) {
                // Every public field is set, so a field with no matching property receives null. A
                // primitive field then fails, and the unchanged ClassObject is returned.
                field.set(result, object.properties.get(field.getName()));
            }

            return result;
        } catch (Exception exception) {
        }

        return object;
    }

    public Externalizable newExternalizable(final String className) {
        try {
            final Class classz = (Class) classes.get(className);

            // Returns null for unknown names and for registered classes that are not
            // Externalizable.
            if (classz == null || !Externalizable.class.isAssignableFrom(classz)) return null;

            final Object object = classz.newInstance();

            return (Externalizable) object;
        } catch (Exception exception) {
        }

        return null;
    }

    public String nameOf(final Externalizable externalizable) {
        return externalizable.getClass().getName();
    }

}
