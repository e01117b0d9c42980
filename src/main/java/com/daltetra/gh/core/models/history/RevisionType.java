/*
 * Kind of change recorded by one history revision: add, update or delete.
 */
package com.daltetra.gh.core.models.history;

public enum RevisionType {
    ADD, UPDATE, DELETE
}
