/*
 * Holds the string names of three fetch modes as constants; the class cannot be instantiated.
 */
package com.quanoria.uv.fformat.support.amf2;

/**
 * Fetch mode names.
 */
public final class FetchMode {

    public static final String FETCH_ON_DEMAND = "ondemand";

    public static final String FETCH_ALL = "fetchall";

    public static final String FETCH_PAGE = "page";


    private FetchMode() { }

}
