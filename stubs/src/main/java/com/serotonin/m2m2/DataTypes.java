/* Stand-in for the host platform (stubs/: no registry serves it). Data type ids. */
package com.serotonin.m2m2;

public interface DataTypes {
    int BINARY = 1, MULTISTATE = 2, NUMERIC = 3, ALPHANUMERIC = 4, IMAGE = 5;
}
