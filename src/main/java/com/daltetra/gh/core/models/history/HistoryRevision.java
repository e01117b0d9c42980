package com.daltetra.gh.core.models.history;

import com.daltetra.gh.core.models.EntityType;

import javax.annotation.Nullable;

/**
 * One revision written beside an item in its history table. The id comes from
 * history_revisions_seq; actionId is the id of the first revision of the enclosing action.
 */
public class HistoryRevision {
    public long id;
    public long timestamp;
    @Nullable
    public String user;
    /**
     * For the first revision of an action this equals id, so all revisions of one action group on
     * that value.
     */
    public long actionId;
    @Nullable
    public ActionType actionType;
    public RevisionType revisionType;
    public EntityType entityType;
}
