/*
 * Maps reference relationships between artifacts onto SQL tables by supplying the tables, key
 * columns, JSON column, row mapper and cache events that the inherited relationship base class
 * needs. Each relationship row joins a "from" artifact id to a "to" artifact id, and the artifact
 * side is resolved against the artifacts table by its artifact id. Every recorded change also gets
 * a history row holding the revision and a full JSON snapshot of the relationship. Cache events
 * are split into a field group and an attachment group, depending on the kind of data each
 * relationship carries.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.cache.CacheEvent.ReferenceAttachmentRelationshipsCacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvent.ReferenceFieldRelationshipsCacheEvent;
import com.daltetra.gh.core.models.cache.CacheEventGroup;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.storage.artifacts.IReferenceRelationshipDAO;
import com.daltetra.gh.core.storage.sql.AbstractSQLRelationshipDAO;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationshipsHistory;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.dml.SQLInsertClause;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ReferenceRelationshipDAO extends AbstractSQLRelationshipDAO<ReferenceRelationship> implements IReferenceRelationshipDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts.relationships");

    /**
     * Injected by Spring and handed out by getRowMapper, which turns stored relationship rows back
     * into ReferenceRelationship objects.
     */
    @Autowired
    private ReferenceRelationshipsRowMapper referenceRelationshipsRowMapper;

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected EntityType getEntityType() {
        return EntityType.REFERENCE_RELATIONSHIP;
    }

    @Override
    protected void sqlCreateRevision(ReferenceRelationship referenceRelationship, HistoryRevision revision) throws DataStoreIOException {
        // The history row stores two JSONB values side by side: the revision metadata and a
        // complete snapshot of the relationship as it is at this revision.
        SQLInsertClause insertHistory = sqlQueryFactory.insert(QReferenceRelationshipsHistory.referenceRelationshipsHistory)
                .set(QReferenceRelationshipsHistory.referenceRelationshipsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
                .set(QReferenceRelationshipsHistory.referenceRelationshipsHistory.referenceRelationshipJson, QueryBuilderUtils.toJsonb(referenceRelationship));
        // update returns the number of rows affected. Any count other than exactly one means no
        // history entry was written, so the failure is raised instead of being silently lost.
        if (querydslJdbcTemplate.update(insertHistory) != 1) {
            throw new DataStoreIOException("Cannot create history item");
        }
    }

    @Override
    protected RelationalPath<?> getRelationshipTable() {
        return QReferenceRelationships.referenceRelationships;
    }

    @Override
    protected RelationalPath<?> getEntityTable() {
        return QArtifacts.artifacts;
    }

    @Override
    protected StringExpression getEntityKey() {
        return QArtifacts.artifacts.artifactId;
    }

    @Override
    protected StringExpression getRelationshipEntityKey() {
        // The target (To) artifact column is the entity key, to be matched against the artifacts
        // table key above. getArtifactIdKey below returns the source (From) column, so these two
        // hooks together fix which way the relationship points.
        return QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo;
    }

    @Override
    protected StringExpression getArtifactIdKey() {
        return QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdFrom;
    }

    @Override
    protected SimplePath<Object> getRelationshipJson() {
        return QReferenceRelationships.referenceRelationships.referenceRelationshipJson;
    }

    @Override
    protected RowMapper<ReferenceRelationship> getRowMapper() {
        return referenceRelationshipsRowMapper;
    }

    /**
     * Sorts relationships by the runtime type of their relationshipData. For example, a list with
     * one attachment and two field relationships yields an attachment group with one event and a
     * field group with two, all carrying the same revisionType.
     */
    @Override
    protected Set<CacheEventGroup<?>> getCacheEventGroup(List<ReferenceRelationship> relationships, RevisionType revisionType) {
        var fieldEvents = new CacheEventGroup<>(ReferenceFieldRelationshipsCacheEvent.class);
        var attachmentEvents = new CacheEventGroup<>(ReferenceAttachmentRelationshipsCacheEvent.class);
        for (ReferenceRelationship relationship : relationships) {
            // A relationship whose data is neither attachment nor field data produces no cache
            // event at all.
            if (relationship.relationshipData instanceof AttachmentRelationshipData) {
                attachmentEvents.events.add(ReferenceAttachmentRelationshipsCacheEvent.build(revisionType, relationship));
            } else if (relationship.relationshipData instanceof FieldRelationshipData) {
                fieldEvents.events.add(ReferenceFieldRelationshipsCacheEvent.build(revisionType, relationship));
            }
        }
        // Both groups are returned even when one or both are empty, so callers always get the two
        // groups.
        return Set.of(fieldEvents, attachmentEvents);
    }
}
