/* Stand-in for the host platform (stubs/: no registry serves it). The install's identity, registered with Providers at start. */
package com.serotonin.m2m2;

public interface ICoreLicense {
    String getGuid();
}
