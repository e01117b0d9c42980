package com.daltetra.gh.core.storage.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.configuration.DkuInternalSettingsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration;
import com.daltetra.gh.core.storage.IItemBasedDAO;
import com.daltetra.gh.core.storage.auto_govern.IArtifactGovernanceSettingsDAO;
import com.daltetra.gh.core.storage.configuration.IGovernConfigurationDAO;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.storage.instance_actions.IInstanceActionDAO;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The item DAOs of custom pages, instance actions, configuration and auto-govern settings, through
 * the beans of the program's context.
 */
class ItemDAOsHistoryTest {
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUp();
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Creates, reads, lists, saves and deletes the item, then reads the revision types that its
     * history table holds for it.
     */
    private static <T> void roundTrip(IItemBasedDAO<String, T, T> dao, String id, T item, T changed, Function<T, Object> content,
                                      String historyTable, String jsonColumn, String idKey) throws IOException {
        dao.create(item);
        assertEquals(content.apply(item), content.apply(dao.getMandatory(id)));
        assertEquals(List.of(content.apply(item)), dao.list().stream().map(content).toList());
        dao.save(changed);
        assertEquals(content.apply(changed), content.apply(dao.getOrNull(id)));
        dao.delete(id);
        assertNull(dao.getOrNull(id));
        assertThrows(NotFoundException.class, () -> dao.delete(id));
        List<String> revisions = new JdbcTemplate(context.getBean(DataSource.class)).queryForList(
                "SELECT _revision_json->>'revisionType' FROM " + historyTable + " WHERE " + jsonColumn + "->>'" + idKey + "' = ? ORDER BY (_revision_json->>'id')::bigint",
                String.class, id);
        assertEquals(List.of("ADD", "UPDATE", "DELETE"), revisions, historyTable);
    }

    @Test
    void eachDAORoundTripsItsItemsWithHistory() throws IOException {
        CustomPage page = new CustomPage();
        page.id = "page.home";
        roundTrip(context.getBean(ICustomPageDAO.class), page.id, page, page, p -> p.id,
                "custom_pages_history", "custom_page_json", "id");

        InstanceAction action = new InstanceAction();
        action.id = "action.notify";
        roundTrip(context.getBean(IInstanceActionDAO.class), action.id, action, action, a -> a.id,
                "actions_history", "action_json", "id");

        ArtifactAutoGovernanceConfiguration settings = new ArtifactAutoGovernanceConfiguration();
        settings.artifactId = "art.governed";
        roundTrip(context.getBean(IArtifactGovernanceSettingsDAO.class), settings.artifactId, settings, settings, s -> s.artifactId,
                "artifact_governance_settings_history", "artifact_governance_settings_json", "artifactId");

        // The configuration is read back as its own subclass, found by its "type", which is its id.
        roundTrip(context.getBean(IGovernConfigurationDAO.class), DkuInternalSettingsGovernConfiguration.TYPE,
                DkuInternalSettingsGovernConfiguration.build(false), DkuInternalSettingsGovernConfiguration.build(true),
                (GovernConfiguration c) -> ((DkuInternalSettingsGovernConfiguration) c).diagDb,
                "govern_configuration_history", "configuration_item_json", "type");
    }
}
