package com.daltetra.gh.core.services.admin;

import java.io.IOException;

import org.springframework.transaction.PlatformTransactionManager;

public interface IMigrationService {
    /**
     * Fails unless the database schema matches the conf_version of the installed kit.
     */
    void checkCurrentSchemaVersion() throws IOException;

    /**
     * Same check against an explicit version instead of the installed kit's conf_version.
     */
    void checkCurrentSchemaVersion(long versionToCheck) throws IOException;

    /**
     * Fails when the database already has a schema version.
     */
    void checkNoneVersion() throws IOException;

    /**
     * Applies, in order, every migration above the current version up to the target one.
     */
    Long migrateToVersion(Long targetVersion, PlatformTransactionManager transactionManager) throws IOException;
}
