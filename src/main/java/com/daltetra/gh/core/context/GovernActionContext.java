package com.daltetra.gh.core.context;

import com.daltetra.gh.core.models.history.ActionType;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * The action that the current thread performs. History revisions read it to know which action
 * they belong to.
 */
public class GovernActionContext {
    public static class ContextContainer {
        @Nullable
        public ActionType actionType;
        @Nullable
        public Date actionStart;
        /**
         * Id of the action, set by the first revision written in it (0 before).
         */
        public long actionId;
        @Nullable
        public String user;
    }

    /**
     * Ends the action when closed.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * A plain ThreadLocal is not inherited, so work run on another thread sees no action.
     */
    private static final ThreadLocal<ContextContainer> current = new ThreadLocal<>();

    /**
     * The current action, or an empty container (no type, no start) when none is open.
     */
    public static ContextContainer getContext() {
        ContextContainer context = current.get();
        // The empty container is new on each call, so an actionId written into it outside an
        // action is lost.
        return context != null ? context : new ContextContainer();
    }

    /**
     * Opens an action on this thread. Inside an action already open, the outer action goes on and
     * closing the returned scope does nothing.
     */
    public static Scope open(ActionType actionType, @Nullable String user) {
        // Only the outermost scope removes the container, so every revision of a nested call
        // shares one action id.
        if (current.get() != null) {
            return () -> {};
        }
        ContextContainer context = new ContextContainer();
        context.actionType = actionType;
        context.actionStart = new Date();
        context.user = user;
        current.set(context);
        // Removing the container, rather than clearing it, lets the next open on this thread start
        // a fresh action.
        return current::remove;
    }
}
