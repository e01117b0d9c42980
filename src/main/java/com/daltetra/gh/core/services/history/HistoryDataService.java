/*
 * Creates history revisions stamped with the user, action id and action type of the current
 * GovernActionContext. createRevision draws an id from history_revisions_seq. The first revision
 * of an action that has no action id yet gives its own id to the action, so later revisions of
 * that action share it. The revision is then inserted as JSON into the revisions table.
 * createRevisionWithoutId only builds the object and writes nothing.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.Q_historyRevisions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;

import java.io.IOException;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

/**
 * Builds the revisions that the DAOs write beside each changed item, within the current action,
 * and journals each numbered one in the revisions table.
 */
@Service
public class HistoryDataService extends AbstractPostgreSQLClient implements IHistoryDataService {
    @Override
    public HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException {
        // The action id copied here may still be 0; it is set again below, once the id is known.
        HistoryRevision revision = createRevisionWithoutId(revisionType, entityType);
        try {
            // The id has to come first, because the first revision's id becomes the action id.
            revision.id = querydslJdbcTemplate.queryForObject("SELECT nextval('history_revisions_seq')", Long.class);
            GovernActionContext.ContextContainer context = GovernActionContext.getContext();
            // An action id of 0 is read as unset. For example, if the first revision gets id 57,
            // the action id becomes 57, and every later revision in the action carries 57.
            if (context.actionId == 0) {
                context.actionId = revision.id;
            }
            revision.actionId = context.actionId;
            // The whole revision is stored as jsonb, keyed by its id.
            querydslJdbcTemplate.update(sqlQueryFactory.insert(Q_historyRevisions.HistoryRevisions)
                    .set(Q_historyRevisions.HistoryRevisions.revisionId, revision.id)
                    .set(Q_historyRevisions.HistoryRevisions.revisionJson, QueryBuilderUtils.toJsonb(revision)));
        } catch (DataAccessException e) {
            // Wraps Spring's DataAccessException, whether it comes from the sequence read or from
            // the insert.
            throw new DataStoreIOException("Cannot create history revision", e);
        }
        return revision;
    }

    @Override
    public HistoryRevision createRevisionWithoutId(RevisionType revisionType, EntityType entityType) {
        GovernActionContext.ContextContainer context = GovernActionContext.getContext();
        HistoryRevision revision = new HistoryRevision();
        // The timestamp is taken when the revision is built, in epoch milliseconds.
        revision.timestamp = System.currentTimeMillis();
        revision.user = context.user;
        revision.actionId = context.actionId;
        revision.actionType = context.actionType;
        revision.revisionType = revisionType;
        revision.entityType = entityType;
        return revision;
    }
}
