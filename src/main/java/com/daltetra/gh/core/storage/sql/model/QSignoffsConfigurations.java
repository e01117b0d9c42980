/*
 * Maps public.signoffs_configurations for Querydsl SQL as three VARCHAR id paths (blueprint,
 * version and step) plus an Object path over a JDBC OTHER json column. The constructor registers
 * metadata marking all four notNull.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QSignoffsConfigurations is a Querydsl query type for QSignoffsConfigurations
 */
public class QSignoffsConfigurations extends RelationalPathBase<QSignoffsConfigurations> {

    private static final long serialVersionUID = 2018320001;

    /**
     * Default instance whose variable is the table name; a second alias needs its own instance.
     */
    public static final QSignoffsConfigurations signoffsConfigurations = new QSignoffsConfigurations("signoffs_configurations");

    public final StringPath signoffConfigurationBlueprintId = createString("signoffConfigurationBlueprintId");

    public final SimplePath<Object> signoffConfigurationJson = createSimple("signoffConfigurationJson", Object.class);

    public final StringPath signoffConfigurationStepId = createString("signoffConfigurationStepId");

    public final StringPath signoffConfigurationVersionId = createString("signoffConfigurationVersionId");

    public QSignoffsConfigurations(String variable) {
        super(QSignoffsConfigurations.class, PathMetadataFactory.forVariable(variable), "public", "signoffs_configurations");
        // Runs after super and the field initializers, so each path is set before its metadata is
        // added.
        addMetadata();
    }

    public void addMetadata() {
        // Positions follow blueprint id 1, version id 2, step id 3, json 4, which differs from the
        // alphabetical field order.
        addMetadata(signoffConfigurationBlueprintId, ColumnMetadata.named("signoff_configuration_blueprint_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationJson, ColumnMetadata.named("signoff_configuration_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationStepId, ColumnMetadata.named("signoff_configuration_step_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffConfigurationVersionId, ColumnMetadata.named("signoff_configuration_version_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
