package com.daltetra.gh.core.services.history;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;

import java.io.IOException;

/**
 * Both methods take the user and action from the GovernActionContext of the current thread.
 */
public interface IHistoryDataService {
    /**
     * A revision of the current action with a fresh id from history_revisions_seq.
     */
    HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException;

    /**
     * Same, without an id: batch writes give each row its own id in SQL.
     */
    HistoryRevision createRevisionWithoutId(RevisionType revisionType, EntityType entityType) throws IOException;
}
