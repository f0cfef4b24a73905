package com.obnoto.deviceconfigurator.utils;

import com.google.common.base.Strings;

public class StringUtils {

    /**
     * @return true when the string is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        // A whitespace-only string counts as non-empty here.
        return Strings.isNullOrEmpty(s);
    }
}
