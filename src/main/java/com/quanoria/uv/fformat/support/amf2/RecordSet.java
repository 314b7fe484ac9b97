/*
 * Converts a record set to and from a map holding one serverInfo entry. The nested map carries the
 * service name, id, version, column names, total count, cursor and initial data under the key
 * constants below. readServerInfo fills a given RecordSet from such a map and writeServerInfo
 * builds one, so a map written by one is readable by the other.
 */
package com.quanoria.uv.fformat.support.amf2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recordset serialization stuff.
 */
public final class RecordSet {

    /**
     * Used as the class name of a ClassObject that carries a record set.
     */
    public static final String RECORD_SET_TYPE  = "RecordSet";
    public static final String SERVER_INFO      = "serverInfo";
    public static final String ID               = "id";
    public static final String TOTAL_COUNT      = "totalCount";
    public static final String INITIAL_DATA     = "initialData";
    public static final String ROWS             = "rows";
    public static final String CURSOR           = "cursor";
    public static final String SERVICE_NAME     = "serviceName";
    public static final String COLUMN_NAMES     = "columnNames";
    public static final String VERSION          = "version";

    private String serviceName = null;
    private Object id = null;
    private int version = 0;
    private List columnNames = null;
    private int totalCount = 0;
    private int cursor = 0;
    private List initialData = null;

    /**
     * Returns the RecordSet it was given, unchanged when serverInfo is absent or is not a Map;
     * otherwise each field is overwritten from the nested map. version, totalCount and cursor are
     * cast to Integer and unboxed, so each must be present as an Integer or a ClassCastException
     * or NullPointerException is thrown.
     */
    public static final RecordSet readServerInfo(final RecordSet recordSet, final Map map) {
        final Object serverObj = map.get(SERVER_INFO);

        if (serverObj == null || !(serverObj instanceof Map)) return recordSet;

        final Map serverInfo = (Map) serverObj;

        recordSet.setServiceName ((String) serverInfo.get(SERVICE_NAME));
        recordSet.setId          (     serverInfo.get(ID));
        recordSet.setVersion     (((Integer) serverInfo.get(VERSION)).intValue());
        recordSet.setColumnNames ((List)     serverInfo.get(COLUMN_NAMES));
        recordSet.setTotalCount  (((Integer) serverInfo.get(TOTAL_COUNT)).intValue());
        recordSet.setCursor      (((Integer) serverInfo.get(CURSOR)).intValue());
        recordSet.setInitialData ((List)     serverInfo.get(INITIAL_DATA));

        return recordSet;
    }

    public static final Map writeServerInfo(final RecordSet recordSet) {
        // The int fields are autoboxed to Integer here, matching the Integer casts that
        // readServerInfo applies.
        final Map serverInfo = new HashMap();

        serverInfo.put(SERVICE_NAME,  recordSet.getServiceName());
        serverInfo.put(ID,            recordSet.getId());
        serverInfo.put(VERSION,       recordSet.getVersion());
        serverInfo.put(COLUMN_NAMES,  recordSet.getColumnNames());
        serverInfo.put(TOTAL_COUNT,   recordSet.getTotalCount());
        serverInfo.put(CURSOR,        recordSet.getCursor());
        serverInfo.put(INITIAL_DATA,  recordSet.getInitialData());

        // Wraps the fields one level down under serverInfo, the shape readServerInfo looks for.
        final Map map = new HashMap();

        map.put(SERVER_INFO, serverInfo);

        return map;
    }

    // -------------------------------------------------------------------------
    // GETTERS N SETTERS
    // -------------------------------------------------------------------------

    public final List getColumnNames () { return columnNames; }
    /**
     * Setters keep the given list reference as it is rather than copying it.
     */
    public final void setColumnNames (final List columnNames) { this.columnNames = columnNames; }

    public final int getCursor    () { return cursor; }
    public final void setCursor    (final int cursor) { this.cursor = cursor; }

    public final List getInitialData () { return initialData; }
    public final void setInitialData (final List initialData) { this.initialData = initialData; }

    public final Object getId () { return id; }
    public final void setId (final Object id) { this.id = id; }

    public final String getServiceName () { return serviceName; }
    public final void setServiceName(final String serviceName) { this.serviceName = serviceName; }

    public final int getTotalCount () { return totalCount; }
    public final void setTotalCount (final int totalCount) { this.totalCount = totalCount; }

    public final int getVersion () { return version; }
    public final void setVersion (final int version) { this.version = version; }

}
