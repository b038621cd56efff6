package com.elrilio.android.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextUtilsTest {

    @Test
    public void escapesEverythingThatWouldEndOrBreakAJavaScriptString() {
        assertEquals("a\\\\b\\\"c\\'d", TextUtils.escapeJavaScriptFunctionParameter("a\\b\"c'd"));
        assertEquals("1\\n2\\r3\\t4\\u00015", TextUtils.escapeJavaScriptFunctionParameter("1\n2\r3\t4\u00015"));
        assertEquals("x\\u2028y\\u2029z", TextUtils.escapeJavaScriptFunctionParameter("x\u2028y\u2029z"));
        assertEquals("plain ünïcode", TextUtils.escapeJavaScriptFunctionParameter("plain ünïcode"));
    }
}
