/*
 * Querydsl table type for public.blueprint_role_assignments, pairing a blueprint id string with a
 * JSON role-assignments value, both not null. The two enriched blueprint row mappers read the JSON
 * column through the static instance.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintRoleAssignments is a Querydsl query type for QBlueprintRoleAssignments
 */
public class QBlueprintRoleAssignments extends RelationalPathBase<QBlueprintRoleAssignments> {

    private static final long serialVersionUID = 2037318747;

    /**
     * Static instance aliased blueprint_role_assignments; another variable name is needed only to
     * use the table twice in one query.
     */
    public static final QBlueprintRoleAssignments blueprintRoleAssignments = new QBlueprintRoleAssignments("blueprint_role_assignments");

    public final StringPath blueprintRoleAssignmentsBlueprintId = createString("blueprintRoleAssignmentsBlueprintId");

    /**
     * Types.OTHER column under an Object path, so Querydsl passes the JSON through without typing
     * it.
     */
    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    public QBlueprintRoleAssignments(String variable) {
        super(QBlueprintRoleAssignments.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments");
        addMetadata();
    }

    /**
     * Runs from the constructor, registering each column's name, table position, JDBC type and
     * not-null flag.
     */
    public void addMetadata() {
        addMetadata(blueprintRoleAssignmentsBlueprintId, ColumnMetadata.named("blueprint_role_assignments_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
