/*
 * Looks up translated strings in per-package files named translation-<language>.properties and
 * keeps each loaded file in one shared static map keyed by its resource path. Lookups that take a
 * class read the file in that class's package. Key-only lookups scan every cached file of the
 * requested language, then the cached English files. The first request for a package loads
 * English, German, Czech, Slovak and the requested locale together. Missing files are still
 * stored, as empty entries marked not found.
 */
package com.obnoto.deviceconfigurator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

public class TranslateUtil {
    
    /**
     * Properties that remember their locale and resource path; wasFound turns true only after a
     * load finishes without an exception.
     */
    public static class MyProperties extends Properties {

        boolean wasFound;
        final Locale locale;
        private String resourceName;

        public MyProperties(Locale locale, String resourceName) {
            if (locale == null) {
                throw new NullPointerException();
            }
            this.locale = locale;
            this.resourceName = resourceName;
        }

        //this should minimize memory usage
        @Override
        public synchronized Object put(Object key, Object value) {
            if (key instanceof String && value instanceof String) {
                // Interning lets equal keys and values loaded from many files and languages share
                // one string instance.
                return super.put(((String) key).intern(), ((String) value).intern());
            } else {
                return super.put(key, value);
            }
        }

        @Override
        public String toString() {
            return MyProperties.class.getSimpleName() + ", found " + wasFound + ", loc " + locale + ", resourceName " + resourceName;
        }
    }

    //cache for all properties files
    private static final Map<String, MyProperties> cachedProps = new ConcurrentHashMap<>();
    public static final Locale LOCALE_CZECHREP = new Locale("cs", "CZ");
    public static final Locale LOCALE_SLOVAKREP = new Locale("sk", "SK");

    public static String get(String key, Class clazz) {
        return get(key, clazz, Locale.getDefault());
    }

    public static String get(String key, Class clazz, Locale l) {
        // Passing void or Void selects the package-independent search over all cached files.
        if (void.class.equals(clazz) || Void.class.equals(clazz)) {
            return get(key, l);
        }
        MyProperties props = getLanguageResource(clazz, l);
        // True makes a missing key come back as the key itself, after German files fall back to
        // English.
        return getTranslationFor(key, props, clazz, true);
    }

    public static String get(String key) {
        return get(key, Locale.getDefault());
    }

    public static String get(String key, Locale l) {
        if(StringUtils.isNullOrEmpty(key)) {
            return key;
        }
        // Only cached entries are searched, so a package never loaded through a class lookup or
        // initFor is invisible here. Map iteration order is unspecified, so when two packages
        // define the same key either may win.
        for (MyProperties prop : cachedProps.values()) {
            if (prop.locale.getLanguage().equals(l.getLanguage()) && prop.wasFound) {
                String translation = getTranslationFor(key, prop, null, false);
                if (!StringUtils.isNullOrEmpty(translation)) {
                    return translation;
                }
            }
        }
        // Unlike the first pass, this English pass rejects only null, so an empty translation is
        // returned. A key missing everywhere, e.g. "ok", comes back as "ok".
        for (MyProperties prop : cachedProps.values()) {
            if (!prop.locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) || !prop.wasFound) {
                continue;
            }
            String translation = getTranslationFor(key, prop, null, false);
            if (translation != null) {
                return translation;
            }
        }
        return key;
    }

    /**
     * Load default resources
     */
    public static void initFor(Class... clazz) { //create translation for all resources, must be used as default!
        for (Class c : clazz) {
            getLanguageResource(c, Locale.ENGLISH);
        }
    }

    /**
     * Get language resource for the given locale, preloading the common locales
     * from the package of the given class when it is not cached yet.
     */
    public static MyProperties getLanguageResource(Class clazz, Locale l) {
        if (clazz == null || l == null) {
            return null;
        }

        // The cache key holds only the language, so Locale.GERMANY and Locale.GERMAN share
        // com/a/b/translation-de.properties.
        String resourceName = getResourceName(clazz, l);
        MyProperties props = cachedProps.get(resourceName);
        if (props == null) { //if not exist, preload properties
            // The requested locale comes last so it is loaded even when it is not among the
            // defaults. Two threads may both load; the later put wins.
            for (Locale lToPreload : new Locale[]{Locale.ENGLISH, Locale.GERMANY, LOCALE_CZECHREP, LOCALE_SLOVAKREP, l}) {
                String resourceNamePreload = getResourceName(clazz, lToPreload);
                MyProperties read = readLanguageFiles(clazz, lToPreload);
                cachedProps.put(resourceNamePreload, read);
            }
        }

        // Reading back from the map returns the entry for l, which the loop above has just stored.
        return cachedProps.get(resourceName);
    }

    /**
     * Load language file
     */
    private static MyProperties readLanguageFiles(Class clazz, Locale l) {

        String resourceName = getResourceName(clazz, l);
        final MyProperties out = new MyProperties(l, resourceName);

        InputStream in = null;

        try {
            in = clazz.getClassLoader().getResourceAsStream(resourceName);
            if (in != null) {
                out.load(in);
                out.wasFound = true;
            }

        } catch (Exception ex) {
            // On failure the empty, not-found instance is still returned and cached, so this file
            // is not read again later.
            LoggerFactory.getLogger(TranslateUtil.class).error("Error while loading language from file: " + resourceName, ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                LoggerFactory.getLogger(TranslateUtil.class).error("Error while closing", ex);
            }
        }

        return out;
    }

    private static String getResourceName(Class clazz, Locale l) {
        // Example: a class in com.a.b with Locale("cs","CZ") gives
        // com/a/b/translation-cs.properties; the country is ignored.
        return clazz.getPackage().getName().replace(".", "/") + "/translation-" + l.getLanguage() + ".properties";
    }

    private static String getTranslationFor(String key, Properties p, Class classInWhichPackageWeHaveTheResource, boolean returnKeyIfTransNotFound) {
        if(StringUtils.isNullOrEmpty(key)) {
            return key;
        }
        // A null or not-found file falls back to English from the same package. With a null class,
        // getLanguageResource returns null and the key is returned.
        if (p == null || p instanceof MyProperties && ((MyProperties) p).wasFound == false) {
            p = getLanguageResource(classInWhichPackageWeHaveTheResource, Locale.ENGLISH); //take english back
            if (p == null || p instanceof MyProperties && ((MyProperties) p).wasFound == false) {
                LoggerFactory.getLogger(TranslateUtil.class).error("Error", new Exception("Safety properties translation file not found for locale : " + Locale.ENGLISH + ", props: " + p + ", key " + key));
                return key; //return key

            }
        }

        String translatedS = p.getProperty(key);
        if (StringUtils.isNullOrEmpty(translatedS)) {
            if (returnKeyIfTransNotFound) {

                // For German, a missing key retries with null properties, which reaches the
                // English fallback above. Other languages log and return the key.
                if (p instanceof MyProperties && "de".equals(((MyProperties) p).locale.getLanguage())) { //if used language is GERMAN
                    return getTranslationFor(key, null, classInWhichPackageWeHaveTheResource, returnKeyIfTransNotFound);
                } else {

                    LoggerFactory.getLogger(TranslateUtil.class).error("Error", new Exception("Translation not found for key: " + key + " in properties: " + p));
                    return key; //return key itself
                }
            } else {
                // With the flag off, null or empty goes back so the key-only search can try the
                // next file.
                return translatedS; //return null or empty
            }
        }
        return translatedS;
    }
}
