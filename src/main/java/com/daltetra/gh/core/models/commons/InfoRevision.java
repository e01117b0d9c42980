/*
 * Snapshot of who made a change and when, built from a history revision plus the action found in
 * the current context, with value equality over all six fields.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryRevision;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class InfoRevision {

    public long timestamp;

    @Nullable
    public String user;

    public long revisionId;

    public long actionId;

    public ActionType actionType;

    public long actionTimestamp;

    /**
     * Copies user, timestamp, action id and id from the history revision, while actionType and
     * actionTimestamp come from GovernActionContext.getContext(), so the result depends on the
     * context returned at call time and not only on the argument.
     */
    public static InfoRevision buildFromHistoryRevision(HistoryRevision historyRevision) {
        GovernActionContext.ContextContainer ghContext = GovernActionContext.getContext();
        InfoRevision infoRevision = new InfoRevision();
        infoRevision.user = historyRevision.user;
        infoRevision.timestamp = historyRevision.timestamp;
        infoRevision.actionId = historyRevision.actionId;
        infoRevision.revisionId = historyRevision.id;
        infoRevision.actionType = ghContext.actionType;
        // A null actionStart gives 0 instead of failing; otherwise the start is converted to epoch
        // milliseconds.
        infoRevision.actionTimestamp = Optional.ofNullable(ghContext.actionStart).map(ts -> ts.toInstant().toEpochMilli()).orElse(0L);
        return infoRevision;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        InfoRevision that = (InfoRevision) o;
        return timestamp == that.timestamp && revisionId == that.revisionId && actionId == that.actionId && actionTimestamp == that.actionTimestamp && Objects.equals(user, that.user) && actionType == that.actionType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, user, revisionId, actionId, actionType, actionTimestamp);
    }
}
