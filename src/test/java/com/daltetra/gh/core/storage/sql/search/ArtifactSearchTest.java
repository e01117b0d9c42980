/*
 * Runs artifact searches and counts over the rows loaded from a SQL file, with the cache property
 * switched on or off by rewriting the properties file. The search helper runs the search DAO
 * inside a transaction and returns the matching artifact ids in the order found. One test compares
 * three ways of applying each filter: the SQL search, an in-memory visitor over loaded artifacts,
 * and the count service. These must agree. Another test checks sort order and paging that starts
 * after a given artifact id.
 */
package com.daltetra.gh.core.storage.sql.search;

import static com.daltetra.gh.GovernTestSupport.inTransaction;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.GovernTestSupport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterArtifactVisitor;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintsService;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.security.GHAuthCtx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Artifact searches and counts on the live view and on its cached copy, over the data of
 * src/test/resources/govern/permissions-data.sql.
 */
class ArtifactSearchTest {
    private static AnnotationConfigApplicationContext context;
    /**
     * The source used for every search and count here, so results cover all artifacts.
     */
    private static final ArtifactSearchSourceConfig.ArtifactSearchSource ALL = ArtifactSearchSourceConfig.AllArtifactSearchSource.build();
    /**
     * Blueprint versions present in the data: A1 has two artifacts, A2 and B1 one each, as the
     * count test expects.
     */
    private static final BlueprintVersionId A1 = BlueprintVersionId.build("bp.a", "v1");
    private static final BlueprintVersionId A2 = BlueprintVersionId.build("bp.a", "v2");
    private static final BlueprintVersionId B1 = BlueprintVersionId.build("bp.b", "v1");

    @BeforeAll
    static void setUp() throws Exception {
        context = GovernTestSupport.setUpWithData("src/test/resources/govern/permissions-data.sql");
    }

    @AfterAll
    static void tearDown() {
        GovernTestSupport.close();
    }

    /**
     * Rewrites the properties file so it holds exactly one dku.govern.useCache line with the given
     * value. The modification time is then set 2000 ms past the time read before the write, so it
     * always differs from the old time, even where the file system stores times in whole seconds.
     */
    private static void useCache(boolean useCache) throws Exception {
        File properties = DKUApp.getFile("config", DKUApp.DIP_PROPERTIES);
        long stamp = properties.lastModified();
        // Drops every existing line for the key, so repeated calls do not pile up settings; the
        // kept lines are rejoined with newlines.
        String kept = Files.readAllLines(properties.toPath()).stream().filter(l -> !l.startsWith("dku.govern.useCache")).collect(Collectors.joining("\n"));
        Files.writeString(properties.toPath(), kept + "\ndku.govern.useCache=" + useCache + "\n");
        properties.setLastModified(stamp + 2000);
    }

    /**
     * Parses a filter given as JSON text into its ArtifactFilter subtype.
     */
    private static ArtifactFilter filter(String json) {
        return JSON.parse(json, ArtifactFilter.class);
    }

    /**
     * The stream is closed by try-with-resources before the transaction ends, and ids keep the
     * stream's order. Passing null for filters, sort or lastArtifactId means none.
     */
    private static List<String> search(List<ArtifactFilter> filters, ArtifactSearchSort sort, String lastArtifactId) {
        return inTransaction(() -> {
            try (Stream<PartialEnrichedArtifact> found = context.getBean(IArtifactSearchDAO.class).searchStream(ALL, filters, sort, lastArtifactId)) {
                return found.map(p -> p.artifact.id).collect(Collectors.toList());
            }
        });
    }

    @Test
    void blueprintVersionCountsMatchTheArtifactsWithAndWithoutCache() throws Exception {
        IAdminBlueprintsService service = context.getBean(IAdminBlueprintsService.class);
        GHAuthCtx admin = GHAuthCtx.fakeAdminForTests("admin");
        // Both modes must give the same counts, so the same assertions run once with the cache and
        // once without.
        for (boolean cache : new boolean[]{true, false}) {
            useCache(cache);
            assertEquals(Map.of(A1, 2L, A2, 1L, B1, 1L), service.countExistingArtifactsByBlueprintVersion(admin, List.of(A1, A2, B1)));
            // Asking for one version returns a map with only that key, not the others.
            assertEquals(Map.of(A2, 1L), service.countExistingArtifactsByBlueprintVersion(admin, List.of(A2)));
            assertEquals(2L, service.countBlueprintVersionExistingArtifacts(admin, A1));
        }
    }

    @Test
    void filtersSelectTheSameArtifactsInSearchAndOneByOne() throws Exception {
        useCache(true);
        // Filter text mapped to the ids it must select. Both IS_EMPTY and NOT_EQUALS 'closed' pick
        // a3 and b1, so an empty status counts as not equal. An empty version list selects
        // nothing.
        Map<String, Set<String>> expected = Map.of(
                "{'type':'field','fieldId':'status','operator':'EQUALS','value':'open'}", Set.of("a1"),
                "{'type':'field','fieldId':'status','operator':'IS_EMPTY'}", Set.of("a3", "b1"),
                "{'type':'field','fieldId':'parent','operator':'EQUALS','value':'a1'}", Set.of("a2"),
                "{'type':'blueprint_versions','blueprintVersionIds':[{'blueprintId':'bp.a','versionId':'v2'}]}", Set.of("a3"),
                "{'type':'field','fieldId':'status','operator':'NOT_EQUALS','value':'closed'}", Set.of("a1", "a3", "b1"),
                "{'type':'blueprint_versions','blueprintVersionIds':[]}", Set.of());
        IArtifactsDataService artifactsDataService = context.getBean(IArtifactsDataService.class);
        // Each artifact is loaded once, in its own transaction, for the in-memory check below.
        List<EnrichedArtifact> all = new ArrayList<>();
        for (String id : List.of("a1", "a2", "a3", "b1")) {
            all.add(inTransaction(() -> artifactsDataService.getArtifact(id)));
        }
        for (Map.Entry<String, Set<String>> entry : expected.entrySet()) {
            ArtifactFilter artifactFilter = filter(entry.getKey());
            // The search result goes into a TreeSet so that only membership is compared, not
            // order; the filter text is the failure message.
            assertEquals(entry.getValue(), new TreeSet<>(search(List.of(artifactFilter), null, null)), entry.getKey());
            // The visitor walks the filter against one artifact and leaves the result in
            // artifactMatches.
            assertEquals(entry.getValue(), all.stream().filter(artifact -> {
                ArtifactFilterArtifactVisitor visitor = new ArtifactFilterArtifactVisitor(artifact, artifactsDataService);
                artifactFilter.accept(visitor);
                return visitor.artifactMatches;
            }).map(artifact -> artifact.artifact.id).collect(Collectors.toSet()), entry.getKey());
            // The count must equal the number of expected ids; the cast unboxes the transaction's
            // result for the comparison.
            assertEquals(entry.getValue().size(), (long) inTransaction(() -> artifactsDataService.searchArtifactsCount(ALL, List.of(artifactFilter))));
        }
    }

    @Test
    void sortedPages() throws Exception {
        useCache(true);
        // A default sort, which gives the order a1, b1, a2, a3 over this data.
        ArtifactSearchSort byName = new ArtifactSearchSort();
        assertEquals(List.of("a1", "b1", "a2", "a3"), search(null, byName, null));
        // With lastArtifactId "b1", only the artifacts after b1 in that order come back: a2, a3.
        assertEquals(List.of("a2", "a3"), search(null, byName, "b1"));
        // Descending reverses the full order to a3, a2, b1, a1.
        byName.descending = true;
        assertEquals(List.of("a3", "a2", "b1", "a1"), search(null, byName, null));
    }
}
