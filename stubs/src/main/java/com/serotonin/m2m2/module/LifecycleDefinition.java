/* Stand-in for the host platform (stubs/: no registry serves it). A module's lifecycle, initialized by the host at start. */
package com.serotonin.m2m2.module;

public abstract class LifecycleDefinition extends ModuleElementDefinition {
    public abstract void initialize();
}
