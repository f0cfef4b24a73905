/*
 * Checks TranslateUtil lookups by key and locale, with and without a caller class, against the
 * language files the test class finds.
 */
package com.obnoto.deviceconfigurator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TranslateUtilTest {

    @BeforeAll
    static void loadFilesFirstForUnitedStates() {
        TranslateUtil.getLanguageResource(TranslateUtilTest.class, Locale.US);
    }

    @Test
    void translatesForCallerClassWithFallbacks() {
        assertEquals("Ahoj", TranslateUtil.get("greeting", TranslateUtilTest.class, TranslateUtil.LOCALE_CZECHREP));
        // missing or empty in German: English
        assertEquals("Goodbye", TranslateUtil.get("farewell", TranslateUtilTest.class, Locale.GERMANY));
        assertEquals("Thanks", TranslateUtil.get("thanks", TranslateUtilTest.class, Locale.GERMANY));
        // A key with no entry in any file comes back unchanged.
        assertEquals("unknown.key", TranslateUtil.get("unknown.key", TranslateUtilTest.class, Locale.ENGLISH));
    }

    @Test
    void translatesWithoutClassFromLoadedFiles() {
        // no English file beside the program's start
        TranslateUtil.initFor(TranslateUtilTest.class, com.obnoto.deviceconfigurator.Test.class);
        // These lookups name no class, so they resolve from files loaded earlier, and Austrian
        // German is answered from the German entry.
        assertEquals("Ahoj", TranslateUtil.get("greeting", TranslateUtil.LOCALE_CZECHREP));
        assertEquals("Goodbye", TranslateUtil.get("farewell", TranslateUtil.LOCALE_CZECHREP));
        assertEquals("Hallo", TranslateUtil.get("greeting", new Locale("de", "AT")));
        assertEquals("Thanks", TranslateUtil.get("thanks", Locale.GERMANY));
    }
}
