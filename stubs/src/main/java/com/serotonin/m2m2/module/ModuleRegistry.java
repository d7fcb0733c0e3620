/* Stand-in for the host platform (stubs/: no registry serves it). The installed modules: this one and the SQL data source module's stand-in. */
package com.serotonin.m2m2.module;

import java.util.Set;

public class ModuleRegistry {
    private static final Set<String> modules = Set.of("dglux", "sqlds");

    public static boolean hasModule(String name) {
        return modules.contains(name);
    }
}
