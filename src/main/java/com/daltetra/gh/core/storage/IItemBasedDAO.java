package com.daltetra.gh.core.storage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Storage of one entity kind, read back in its enriched form. Every write also records a history
 * revision.
 */
public interface IItemBasedDAO<ID, TYPE, ENRICHEDTYPE> {
    boolean exists(ID id) throws IOException;

    /**
     * Locks the item's row until the surrounding transaction ends.
     */
    void lock(ID id) throws IOException;

    void create(TYPE item) throws IOException;

    void save(TYPE item) throws IOException;

    void delete(ID id) throws IOException;

    ENRICHEDTYPE getOrNull(ID id) throws IOException;

    ENRICHEDTYPE getMandatory(ID id) throws IOException;

    /**
     * The stream holds an open cursor: close it.
     */
    Stream<ENRICHEDTYPE> listStream() throws IOException;

    List<ENRICHEDTYPE> list() throws IOException;
}
