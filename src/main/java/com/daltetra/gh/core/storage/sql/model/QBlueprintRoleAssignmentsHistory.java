/*
 * Querydsl table type for public.blueprint_role_assignments_history, with a not-null revision JSON
 * column, a nullable role-assignments JSON column and no blueprint id.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QBlueprintRoleAssignmentsHistory is a Querydsl query type for QBlueprintRoleAssignmentsHistory
 */
public class QBlueprintRoleAssignmentsHistory extends RelationalPathBase<QBlueprintRoleAssignmentsHistory> {

    private static final long serialVersionUID = 843583293;

    public static final QBlueprintRoleAssignmentsHistory blueprintRoleAssignmentsHistory = new QBlueprintRoleAssignmentsHistory("blueprint_role_assignments_history");

    /**
     * Path for _revision_json; the underscore stays in the field name.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final SimplePath<Object> blueprintRoleAssignmentsJson = createSimple("blueprintRoleAssignmentsJson", Object.class);

    public QBlueprintRoleAssignmentsHistory(String variable) {
        super(QBlueprintRoleAssignmentsHistory.class, PathMetadataFactory.forVariable(variable), "public", "blueprint_role_assignments_history");
        addMetadata();
    }

    /**
     * Only _revision_json is not null. The role-assignments column lacks notNull, unlike in
     * blueprint_role_assignments, so history rows may hold NULL there.
     */
    public void addMetadata() {
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(1).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(blueprintRoleAssignmentsJson, ColumnMetadata.named("blueprint_role_assignments_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647));
    }

}
