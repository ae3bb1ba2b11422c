/*
 * Stateless static helpers: one formats the current moment with the caller's SimpleDateFormat, the
 * other lower-cases text and searches it with the Kotlin standard library.
 */
package com.common.support.outline;

import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Steps that several callers share, kept in one place.
 */
public final class OutlinedCalls {
    /**
     * No instances; every member is static.
     */
    private OutlinedCalls() {
    }

    /**
     * Formats the current time with the given format, for example "20260801" for yyyyMMdd.
     */
    public static String currentDate(SimpleDateFormat format) {
        return format.format(new Date());
    }

    /**
     * Lower-cases text and returns the index of needle from start, or -1. message is the not-null
     * message of the lower-casing step; mask tells which arguments the caller left at their
     * defaults.
     */
    public static int lowerCaseIndexOf(String text, String message, String needle, int start, boolean ignoreCase, int mask) {
        // toLowerCase uses the default locale, so the result can differ between device languages.
        String lower = text.toLowerCase();
        Intrinsics.checkNotNullExpressionValue(lower, message);
        // Only text is lower-cased. With ignoreCase false, needle AB is not found in xab (-1),
        // while ab is found at 1.
        return StringsKt.indexOf(lower, needle, start, ignoreCase);
    }
}
