/*
 * Maps the SQL table cache_artifacts_links, by default in schema public, to typed Querydsl paths
 * so query code can select, filter and join on its columns with checked Java types. Each
 * constructor passes schema and table to RelationalPathBase and then calls addMetadata.
 * addMetadata ties each path to its SQL column name, position, JDBC type, size and nullability, so
 * every instance, the shared static one included, carries the same seven-column mapping with no
 * primary key.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCacheArtifactsLinks is a Querydsl query type for QCacheArtifactsLinks
 */
public class QCacheArtifactsLinks extends RelationalPathBase<QCacheArtifactsLinks> {

    private static final long serialVersionUID = -2118539627;

    /**
     * A shared instance whose alias is the table name. A query that uses this table twice, such as
     * a self-join, needs a second instance built with another variable.
     */
    public static final QCacheArtifactsLinks cacheArtifactsLinks = new QCacheArtifactsLinks("cache_artifacts_links");

    public final StringPath backrefOriginFieldId = createString("backrefOriginFieldId");

    public final NumberPath<Integer> backrefOriginListIndex = createNumber("backrefOriginListIndex", Integer.class);

    public final NumberPath<Integer> listIndex = createNumber("listIndex", Integer.class);

    public final StringPath refType = createString("refType");

    public final StringPath sourceArtifactId = createString("sourceArtifactId");

    public final StringPath sourceFieldId = createString("sourceFieldId");

    public final StringPath targetArtifactId = createString("targetArtifactId");

    /**
     * addMetadata runs in the constructor body, after the field initializers, so every column path
     * it registers already exists. The schema is fixed to public and the table keeps its default
     * name.
     */
    public QCacheArtifactsLinks(String variable) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), "public", "cache_artifacts_links");
        addMetadata();
    }

    public QCacheArtifactsLinks(String variable, String schema, String table) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCacheArtifactsLinks(String variable, String schema) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), schema, "cache_artifacts_links");
        addMetadata();
    }

    public QCacheArtifactsLinks(Path<? extends QCacheArtifactsLinks> path) {
        super(path.getType(), path.getMetadata(), "public", "cache_artifacts_links");
        addMetadata();
    }

    public QCacheArtifactsLinks(PathMetadata metadata) {
        super(QCacheArtifactsLinks.class, metadata, "public", "cache_artifacts_links");
        addMetadata();
    }

    public void addMetadata() {
        // Fields are declared alphabetically, but withIndex records the table's real order.
        // source_artifact_id is 1, source_field_id 2, target_artifact_id 3, list_index 4 and
        // ref_type 5, then the two backref columns at 6 and 7. Those two and list_index are the
        // only columns not marked notNull.
        addMetadata(backrefOriginFieldId, ColumnMetadata.named("backref_origin_field_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        // Size 10 is the digit count of the largest INTEGER value, 2147483647. The VARCHAR columns
        // instead carry Integer.MAX_VALUE as their size.
        addMetadata(backrefOriginListIndex, ColumnMetadata.named("backref_origin_list_index").withIndex(7).ofType(Types.INTEGER).withSize(10));
        addMetadata(listIndex, ColumnMetadata.named("list_index").withIndex(4).ofType(Types.INTEGER).withSize(10));
        addMetadata(refType, ColumnMetadata.named("ref_type").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(sourceArtifactId, ColumnMetadata.named("source_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(sourceFieldId, ColumnMetadata.named("source_field_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(targetArtifactId, ColumnMetadata.named("target_artifact_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
