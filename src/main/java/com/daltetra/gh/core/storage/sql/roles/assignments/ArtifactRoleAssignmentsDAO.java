/*
 * Adapts the generic item-based SQL DAO to artifact role assignments, which are keyed by the
 * artifact they belong to rather than by an id of their own. Each hook hands the base class one
 * piece of the mapping: the current-state table and its JSON column, the history table with its
 * revision and JSON columns, the String id type and the injected row mapper. The key appears in
 * three hooks that must stay in step. getId reads artifactId from the item, getIdCondition matches
 * the artifactRoleAssignmentsArtifactId column, and getJsonPathForId names artifactId in the JSON.
 */
package com.daltetra.gh.core.storage.sql.roles.assignments;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.roles.assignments.ArtifactRoleAssignments;
import com.daltetra.gh.core.storage.roles.assignments.IArtifactRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QArtifactRoleAssignmentsHistory;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.RelationalPathBase;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ArtifactRoleAssignmentsDAO extends AbstractItemBasedDAO<String, ArtifactRoleAssignments, ArtifactRoleAssignments>
        implements IArtifactRoleAssignmentsDAO {
    /**
     * Injected by Spring; getRowMapper returns it so the base class can turn result rows into
     * ArtifactRoleAssignments.
     */
    @Autowired
    private ArtifactRoleAssignmentsRowMapper artifactRoleAssignmentsRowMapper;

    @Override
    protected EntityType getEntityType() {
        return EntityType.ARTIFACT_ROLE_ASSIGNMENTS;
    }

    @Override
    protected RowMapper<ArtifactRoleAssignments> getRowMapper() {
        return artifactRoleAssignmentsRowMapper;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QArtifactRoleAssignments.artifactRoleAssignments;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsJson;
    }

    /**
     * The String passed in is an artifact id, so records are looked up by the artifact they
     * describe.
     */
    @Override
    protected Predicate getIdCondition(String id) {
        return QArtifactRoleAssignments.artifactRoleAssignments.artifactRoleAssignmentsArtifactId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QArtifactRoleAssignmentsHistory.artifactRoleAssignmentsHistory.artifactRoleAssignmentsJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * Must name the same key that getId returns, here artifactId.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[] {"artifactId"};
    }
    
    /**
     * Returns the artifact id, which serves as this item's key for every base-class operation.
     */
    @Override
    protected String getId(ArtifactRoleAssignments item) {
        return item.artifactId;
    }

}
