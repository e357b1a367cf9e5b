package com.torronix.maven.extension.internal.dep.oshi.util.platform.windows;

import com.sun.jna.platform.win32.COM.WbemcliUtil;

/**
 * WMI utility methods.
 */
public final class WmiUtil {

    /**
     * Returns the query string for a WMI query.
     *
     * @param wmiQuery The query to use.
     * @param <T>      The enum type listing the queried properties
     * @return A query string in Structured Query Language (SQL) format.
     */
    public static <T extends Enum<T>> String queryToString(WbemcliUtil.WmiQuery<T> wmiQuery) {
        // Builds "SELECT a,b FROM C" from the enum constant names in declaration order. Example:
        // constants Name, Size and class Win32_X give "SELECT Name,Size FROM Win32_X".
        Class<T> propertyEnum = wmiQuery.getPropertyEnum();
        T[] properties = propertyEnum.getEnumConstants();
        StringBuilder query = new StringBuilder("SELECT ");
        // An enum with no constants throws ArrayIndexOutOfBoundsException here.
        query.append(properties[0].name());
        for (int p = 1; p < properties.length; p++) {
            query.append(',').append(properties[p].name());
        }
        query.append(" FROM ").append(wmiQuery.getWmiClassName());
        return query.toString();
    }
}
