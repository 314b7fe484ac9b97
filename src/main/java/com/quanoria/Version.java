/*
 * Immutable major.minor.bugfix triple parsed from a dotted string, with ordering, equality and a
 * string form.
 */
package com.quanoria;

public final class Version
{
    public final int major;
    public final int minor;
    public final int bugfix;

    public static final Version getVersion(String version)
    {
        // Dots become spaces before splitting, so "2.1" gives parts 2 and 1; a missing minor or
        // bugfix is 0, and an unparsable major becomes 1.
        final String[] part = version.replace('.', ' ').split(" ");
        return new Version(Value.parseDecInt(part[0], 1), part.length > 1 ? Value.parseDecInt(part[1], 0) : 0, part.length > 2 ? Value.parseDecInt(part[2], 0) : 0);
    }

    /**
     * Compares field by field from major down, so 1.9.9 is less than 2.0.0; equal versions return
     * false.
     */
    public static boolean isLess(final Version version1, final Version version2)
    {
        if (version1.major != version2.major)
            return version1.major < version2.major;
        if (version1.minor != version2.minor)
            return version1.minor < version2.minor;

        return version1.bugfix < version2.bugfix;
    }

    public Version(final int major, final int minor, final int bugfix)
    {
        this.major = major;
        this.minor = minor;
        this.bugfix = bugfix;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
            return true;
        if (o == null)
            return false;
        if (!(o instanceof Version))
            return false;
        final Version v = (Version) o;
        if (major != v.major)
            return false;
        if (minor != v.minor)
            return false;
        if (bugfix != v.bugfix)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Packs the fields in decimal, so 1.2.3 hashes to 10203; a minor or bugfix of 100 or more
        // can collide, which hashing tolerates.
        return major * 10000 + minor * 100 + bugfix;
    }

    @Override
    public String toString()
    {
        return major + "." + minor + "." + bugfix;
    }
}
