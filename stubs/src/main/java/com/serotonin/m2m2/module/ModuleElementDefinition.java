/* Stand-in for the host platform (stubs/: no registry serves it). The base of every definition the host finds in a module. */
package com.serotonin.m2m2.module;

public abstract class ModuleElementDefinition {
}
