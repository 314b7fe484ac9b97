/*
 * Static helpers for object arrays: searches by identity or by equals, and copies that insert,
 * remove or move elements. Most copying methods fill a result array supplied by the caller and
 * return it, so the caller chooses its length and type: one slot more than the source for inserts,
 * one fewer for removals.
 */
package com.quanoria.util;

import com.quanoria.Argument;

public final class ArrayUtils
{
    public static <T> T[] clear(final T[] array, final T[] sample)
    {
        // Tiles the sample over the array: length 5 with sample {a,b} becomes {a,b,a,b,a}.
        for (int len = 0, xlen; len < array.length; len += xlen)
        {
            xlen = Math.min(array.length - len, sample.length);
            System.arraycopy(sample, 0, array, len, xlen);
        }
        return array;
    }

    public static <T> boolean containsEqual(final T[] array, final T element)
    {
        return ArrayUtils.findEqual(array, element) >= 0 ? true : false;
    }

    public static <T> boolean containsIdentical(final T[] array, final T element)
    {
        return ArrayUtils.findIdentical(array, element) >= 0 ? true : false;
    }

    public static <T> int findIdentical(final T[] array, final T element)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == element)
            {
                return i;
            }
        }
        return -1;
    }

    public static <T> int findEqual(final T[] array, final T element)
    {
        // A null element is searched by identity, since equals cannot be called on null; otherwise
        // equals is called on the element, so null slots in the array do no harm.
        if (element == null) {
            return ArrayUtils.findIdentical(array, element);
        }

        for (int i = 0; i < array.length; i++)
        {
            if (element.equals(array[i]))
            {
                return i;
            }
        }
        return -1;
    }

    public static <T> boolean isNullOrEmpty(final T[] array)
    {
        return array == null || array.length == 0 ? true : false;
    }

    public static <T> T[] addElement(final T[] result, final T[] array, final T element)
    {
        if (array.length > 0)
        {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        // result needs at least array.length + 1 slots.
        result[array.length] = element;
        return result;
    }

    public static <T> T[] addElements(final T[] result, final T[] array, final T[] elements)
    {
        if (array.length > 0)
        {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        if (elements.length > 0)
        {
            // elements start right after the copied contents of array.
            System.arraycopy(elements, 0, result, array.length, elements.length);
        }
        return result;
    }

    public static <T> T[] addElementAt0Position(final T[] result, final T[] array, final T element)
    {
        if (array.length > 0)
        {
            // Existing contents shift one slot right to free slot 0.
            System.arraycopy(array, 0, result, 1, array.length);
        }
        result[0] = element;
        return result;
    }

    public static <T> T[] addElementAtPosition(final T[] result, final T[] array,
        final int elementPosition, final T element)
    {
        if (elementPosition == 0)
        {
            return ArrayUtils.addElementAt0Position(result, array, element);
        }
        // Example: {a,b,c} with position 1 and element x gives {a,x,b,c}; position must lie within
        // 0..array.length.
        System.arraycopy(array, 0, result, 0, elementPosition);
        result[elementPosition] = element;
        System.arraycopy(array, elementPosition, result, elementPosition + 1, array.length
            - elementPosition);
        return result;
    }

    /**
     * Moves element at 0 position, if found; otherwise the array is left
     * unchanged. Works in-place.
     * 
     * @param <T> element type
     * @param array array
     * @param element element to move
     * @return the same array
     */
    public static <T> T[] moveElementAt0Position(final T[] array, final T element)
    {
        final int ndx = ArrayUtils.findEqual(array, element);
        // ndx 0 means already first and -1 means not found; both leave the array as it is.
        if (ndx <= 0)
        {
            return array;
        }
        // Example: moving c in {a,b,c} shifts a and b right to give {c,a,b}; the passed element,
        // not the equal one found, is stored in slot 0.
        System.arraycopy(array, 0, array, 1, ndx);
        array[0] = element;
        return array;
    }

    public static <T> T[] removeIndexElement(final T[] result, final T[] array, final int ndx)
    {
        // An empty result returns before the index is checked.
        if (result.length == 0)
        {
            return result;
        }
        Argument.assertInRange("ndx", ndx, 0, array.length - 1);
        // Example: {a,b,c} with ndx 1 gives {a,c}; result needs array.length - 1 slots.
        for (int i = 0; i < ndx; i++)
        {
            result[i] = array[i];
        }
        for (int i = ndx + 1; i < array.length; i++)
        {
            result[i - 1] = array[i];
        }
        return result;
    }

    /**
     * Writes the elements of t1 also present by identity in t2, in t1's order, and returns how
     * many were written; a repeated element of t1 is written each time.
     */
    public static <T> int intersectionIdentical(final T[] intersection, final T[] t1, final T[] t2)
    {
        int ii = 0;
        for (int i = 0; i < t1.length; i++)
        {
            final T t = t1[i];
            if (ArrayUtils.findIdentical(t2, t) >= 0)
            {
                intersection[ii++] = t;
            }
        }
        return ii;
    }

    public static <T> T[] copy(final T[] result, final T[] t, final int offset)
    {
        // Copies result.length elements of t starting at offset.
        for (int i = 0; i < result.length; i++) {
            result[i] = t[offset + i];
        }
        return result;
    }

    private ArrayUtils()
    {
    }
}
