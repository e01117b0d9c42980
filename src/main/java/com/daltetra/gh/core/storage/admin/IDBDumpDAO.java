package com.daltetra.gh.core.storage.admin;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public interface IDBDumpDAO {
    /**
     * Writes one tab-separated file per table into the folder.
     */
    void dumpDB(File targetFolder, boolean includeHistoryTables) throws IOException;

    /**
     * Empties every table and loads them back from a folder written by dumpDB.
     */
    void reloadDB(File sourceFolder, boolean excludeHistoryTables, boolean noDiagDb) throws IOException, SQLException;
}
