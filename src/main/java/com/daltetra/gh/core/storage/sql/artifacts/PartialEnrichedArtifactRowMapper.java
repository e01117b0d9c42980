/*
 * Converts one row of the partialEnrichedArtifacts relation into a PartialEnrichedArtifact by
 * parsing the artifact JSON with relationships, the signoff list and the role assignments, and
 * building the enriched details from the user login, group name and API key id columns. COLUMNS
 * lists what queries must select for this mapper; CACHED_COLUMNS lists the same seven fields from
 * the cached relation. mapRow reads columns by name rather than position.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifactsCached;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.google.gson.reflect.TypeToken;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class PartialEnrichedArtifactRowMapper implements RowMapper<PartialEnrichedArtifact> {
    
    /**
     * ArtifactDAO selects exactly these columns; removing one makes mapRow fail when it reads that
     * column by name.
     */
    public static final Expression<?>[] COLUMNS = {
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactJsonWithRelationships,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.signoffs,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.userMappingUserLogin,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.groupMappingGroupName,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.globalApiKeyMappingApiKeyId,
        QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactRoleAssignmentsJson,
    };

    /**
     * Same seven fields in the same order, taken from the cached relation; mapRow reads
     * QPartialEnrichedArtifacts names, so these rows map only where the cached column names agree.
     */
    public static final Expression<?>[] CACHED_COLUMNS = {
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.artifactId,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.artifactJsonWithRelationships,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.signoffs,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.userMappingUserLogin,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.groupMappingGroupName,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.globalApiKeyMappingApiKeyId,
        QPartialEnrichedArtifactsCached.partialEnrichedArtifactsCached.artifactRoleAssignmentsJson
    };

	@Override
	public PartialEnrichedArtifact mapRow(ResultSet rs, int rowNum) throws SQLException {
		return PartialEnrichedArtifact.build(
            JSON.parse(rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactJsonWithRelationships)), Artifact.class),
            JSON.parse(rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.signoffs)), new TypeToken<List<Signoff>>(){}),
            EnrichedArtifactDetails.build(
                rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.userMappingUserLogin)),
                rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.groupMappingGroupName)),
                rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.globalApiKeyMappingApiKeyId))
            ),
            JSON.parse(rs.getString(ColumnMetadata.getName(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactRoleAssignmentsJson)), ArtifactRoleAssignments.class)
        );
    }
}
