/*
 * Runs at module start-up. It loads the bundled settings into a shared static Properties subclass,
 * then fixes the web folder and the user-profile folder under the host's home. It creates both
 * folders and four subfolders of the web folder. The static fields are set only here, so any code
 * that reads them must run after initialize.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.LifecycleDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Lifecycle extends LifecycleDefinition {
    /** The module's settings, from dglux.properties. */
    public static Settings props;
    /** The installed module's web folder. */
    public static String webPath;
    /** The folder of the users' profile files, outside anything the host serves. */
    public static String userDBPath;

    @Override
    public void initialize() {
        props = new Settings();
        // Read failures are rethrown unchecked because initialize declares no checked exceptions.
        try (InputStream in = Lifecycle.class.getResourceAsStream("/dglux.properties")) {
            props.load(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        webPath = Common.MA_HOME + "/web/modules/dglux/web/";
        userDBPath = Common.MA_HOME + "/dglux/users/";
        // The result of mkdirs is ignored, so folders left by an earlier start-up are simply kept.
        new File(userDBPath).mkdirs();
        for (String folder : new String[] { "dgml", "usr", "public", "core" })
            new File(webPath + folder).mkdirs();
    }

    /**
     * Adds getString names over getProperty; a missing key gives null, or the given default.
     */
    public static class Settings extends Properties {
        private static final long serialVersionUID = 1L;

        public String getString(String key) {
            return getProperty(key);
        }

        public String getString(String key, String defaultValue) {
            return getProperty(key, defaultValue);
        }
    }
}
