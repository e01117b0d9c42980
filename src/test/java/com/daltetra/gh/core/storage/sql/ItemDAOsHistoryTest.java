/*
 * Checks that the configuration DAO stores an item under its TYPE constant, replaces it on save
 * and removes it on delete, and that it writes one history row for each of these changes. The
 * shared test context is started once before the test and closed after it. The history rows are
 * read straight from the database with a JdbcTemplate on the context's DataSource, not through the
 * DAO.
 */
package com.daltetra.gh.core.storage.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;

import java.io.IOException;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The configuration DAO, whose items are found by their "type" and read back as their own
 * subclass, through the beans of the program's context.
 */
class ItemDAOsHistoryTest {
    /**
     * Set once by setUp; the test takes every bean it needs from this context.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUp();
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    @Test
    void configurationIsKeptByItsTypeWithHistory() throws IOException {
        IGovernConfigurationDAO dao = context.getBean(IGovernConfigurationDAO.class);
        // The item's id is its TYPE constant, so the build calls below need no id of their own.
        String id = DkuInternalSettingsGovernConfiguration.TYPE;
        // Create stores the item with false; save then replaces it with true, which the read-back
        // checks.
        dao.create(DkuInternalSettingsGovernConfiguration.build(false));
        dao.save(DkuInternalSettingsGovernConfiguration.build(true));
        // getMandatory returns the base type, so the cast relies on the DAO reading the item back
        // as its own subclass.
        assertTrue(((DkuInternalSettingsGovernConfiguration) dao.getMandatory(id)).diagDb);
        dao.delete(id);
        assertNull(dao.getOrNull(id));
        // History rows stay after delete; ordering by the revision id cast to bigint sorts
        // numerically (9 before 10), giving ADD, UPDATE, DELETE.
        assertEquals(List.of("ADD", "UPDATE", "DELETE"), new JdbcTemplate(context.getBean(DataSource.class)).queryForList(
                "SELECT _revision_json->>'revisionType' FROM govern_configuration_history WHERE configuration_item_json->>'type' = ?"
                        + " ORDER BY (_revision_json->>'id')::bigint", String.class, id));
    }
}
