/* Stand-in for the host platform (stubs/: no registry serves it). Receives each mapped row of a query. */
package com.serotonin.db;

public interface MappedRowCallback<T> {
    void row(T item, int row);
}
