/*
 * Reports the host OS family and JVM details from system properties. The OS type is read once,
 * when the class loads, and cached in a static field; the is* and getPlatform methods map that
 * cached code to answers. The Java version and data model are read again on each call.
 */
package com.quanoria;

public final class Platform
{
    private static final int MAC = 0;
    private static final int LINUX = 1;
    private static final int WINDOWS = 2;
    private static final int SOLARIS = 3;
    private static final int FREEBSD = 4;
    private static final int OPENBSD = 5;
    /**
     * Holds one of the codes above, or -1 when os.name matches none of the listed prefixes.
     */
    private static int type = getOSType();

    public static int getJavaVersion()
    {
        return getJavaVersion(System.getProperty("java.version"));
    }

    public static int getJavaVersion(final String version)
    {
        try
        {
            // Drops everything from the first '-' on and treats dots and underscores alike, so
            // "1.8.0_292" splits into 1, 8, 0 and 292.
            final String[] vc = (version.indexOf('-') < 0 ? version : version.substring(0, version.indexOf('-'))).replace('.', '_').split("_");
            // Weights the four parts into one comparable int: 1.8.0_292 gives 292 + 0*1000 +
            // 8*100000 + 1*10000000 = 10800292. A version with fewer than four numeric parts
            // reaches the catch and gives 0.
            return Integer.parseInt(vc[3]) + Integer.parseInt(vc[2]) * 1000 + Integer.parseInt(vc[1]) * 100000 + Integer.parseInt(vc[0]) * 10000000;
        }
        catch (final Exception e)
        {
            System.err.println("'java.version' parsing error: " + version);
            return 0;
        }
    }

    public static String getPlatform()
    {
        String platform = "";
        switch (type)
        {
        case MAC:
            platform = "mac";
            break;
        case LINUX:
        case FREEBSD:
        case OPENBSD:
            platform = "nix";
            break;
        case WINDOWS:
            platform = "win";
            break;
        }
        return platform + System.getProperty("sun.arch.data.model");
    }

    public static boolean is64Bit()
    {
        return !"32".equals(System.getProperty("sun.arch.data.model"));
    }

    public static boolean isMac()
    {
        return type == MAC;
    }

    public static boolean isWindows()
    {
        return type == WINDOWS;
    }

    public static boolean isWindowsXP()
    {
        return System.getProperty("os.name").indexOf("XP") >= 0;
    }

    public static boolean isX11()
    {
        return !isWindows() && !isMac();
    }

    private static int getOSType()
    {
        final String name = System.getProperty("os.name");
        if (name.startsWith("Linux"))
            return LINUX;
        if (name.startsWith("Mac") || name.startsWith("Darwin"))
            return MAC;
        if (name.startsWith("Windows"))
            return WINDOWS;
        if (name.startsWith("Solaris") || name.startsWith("SunOS"))
            return SOLARIS;
        if (name.startsWith("FreeBSD"))
            return FREEBSD;
        if (name.startsWith("OpenBSD"))
            return OPENBSD;
        return -1;
    }

    private Platform()
    {}
}
