/* Stand-in for the host platform (stubs/: no registry serves it). Every i18n.properties on the classpath, merged. */
package com.serotonin.m2m2.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

public class Translations {
    private static Translations instance;
    private final Properties messages = new Properties();

    /**
     * The locale is ignored in this stub. One merged set of messages, loaded once, serves every
     * locale, unlike the host, which keeps translations per locale.
     */
    public static synchronized Translations getTranslations(Locale locale) {
        if (instance == null) {
            Translations translations = new Translations();
            try {
                for (URL url : Collections.list(Translations.class.getClassLoader().getResources("i18n.properties")))
                    try (InputStream in = url.openStream()) {
                        translations.messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            instance = translations;
        }
        return instance;
    }

    public String translate(String key) {
        return messages.getProperty(key, "???" + key + "???");
    }
}
