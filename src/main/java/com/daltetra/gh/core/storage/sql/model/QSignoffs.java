/*
 * Maps public.signoffs for Querydsl SQL with two VARCHAR id paths and an Object path over a JDBC
 * OTHER json column. The constructor registers metadata marking all three notNull.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QSignoffs is a Querydsl query type for QSignoffs
 */
public class QSignoffs extends RelationalPathBase<QSignoffs> {

    private static final long serialVersionUID = 551613990;

    /**
     * Static default instance, aliased by the table name.
     */
    public static final QSignoffs signoffs = new QSignoffs("signoffs");

    public final StringPath signoffArtifactId = createString("signoffArtifactId");

    public final SimplePath<Object> signoffJson = createSimple("signoffJson", Object.class);

    public final StringPath signoffStepId = createString("signoffStepId");

    public QSignoffs(String variable) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), "public", "signoffs");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(signoffArtifactId, ColumnMetadata.named("signoff_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffJson, ColumnMetadata.named("signoff_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
        // The step id sits at position 2 and the json at 3, though the json field is declared
        // between them.
        addMetadata(signoffStepId, ColumnMetadata.named("signoff_step_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
