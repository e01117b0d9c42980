package com.daltetra.gh.core.storage.sql;

import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.AbstractSQLClause;
import com.querydsl.sql.types.Null;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * JdbcTemplate that also runs Querydsl queries and clauses: they only render SQL and bindings,
 * which then run on the Spring-managed connection of the current transaction.
 */
public class QueryDslJdbcTemplate extends JdbcTemplate {
    public QueryDslJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Bindings in SQL order, with Querydsl's null marker turned back into null.
     */
    public static Object[] getBindingsObjArray(SQLBindings bindings) {
        // getNullFriendlyBindings marks nulls with a Null object; it is mapped back to null so
        // JdbcTemplate binds SQL NULL rather than passing the marker on. The order must match the
        // placeholders in the SQL.
        return bindings.getNullFriendlyBindings().stream()
                .map(b -> b instanceof Null ? null : b)
                .toArray();
    }

    public <T> List<T> query(SQLQuery<?> query, RowMapper<T> rowMapper) {
        // The SQL text and its bindings come from this one render and must be passed together, or
        // the placeholders and arguments fall out of step.
        SQLBindings bindings = query.getSQL();
        return query(bindings.getSQL(), rowMapper, getBindingsObjArray(bindings));
    }

    public <T> T queryForObject(SQLQuery<?> query, RowMapper<T> rowMapper) {
        SQLBindings bindings = query.getSQL();
        return queryForObject(bindings.getSQL(), rowMapper, getBindingsObjArray(bindings));
    }

    public <T> T queryForObject(SQLQuery<?> query, Class<T> requiredType) {
        SQLBindings bindings = query.getSQL();
        return queryForObject(bindings.getSQL(), requiredType, getBindingsObjArray(bindings));
    }

    public List<Map<String, Object>> queryForList(SQLQuery<?> query) {
        SQLBindings bindings = query.getSQL();
        return queryForList(bindings.getSQL(), getBindingsObjArray(bindings));
    }

    public <T> List<T> queryForList(SQLQuery<?> query, Class<T> elementType) {
        SQLBindings bindings = query.getSQL();
        return queryForList(bindings.getSQL(), elementType, getBindingsObjArray(bindings));
    }

    /**
     * The stream holds the connection's cursor until it is closed.
     */
    public <T> Stream<T> queryForStream(SQLQuery<?> query, RowMapper<T> rowMapper) {
        // Nothing is read until the stream is consumed, and the query stays open until the caller
        // closes the stream.
        SQLBindings bindings = query.getSQL();
        return queryForStream(bindings.getSQL(), rowMapper, getBindingsObjArray(bindings));
    }

    /**
     * Runs an insert, update or delete holding a single row of values and returns the row count.
     */
    public int update(AbstractSQLClause<?> clause) {
        List<SQLBindings> all = clause.getSQL();
        // A clause given addBatch renders one entry per row. It is rejected here rather than
        // running only its first row. An empty render is rejected too.
        if (all.size() != 1) {
            throw new IllegalArgumentException("Expected a single statement, got " + all.size());
        }
        return update(all.get(0).getSQL(), getBindingsObjArray(all.get(0)));
    }

    public void execute(AbstractSQLClause<?> clause) {
        // The row count is dropped. The clause still has to render exactly one statement.
        update(clause);
    }

    /**
     * Runs a clause built with addBatch as one JDBC batch.
     */
    public int[] batchUpdate(AbstractSQLClause<?> clause) {
        List<SQLBindings> all = clause.getSQL();
        // A clause with no rendered rows returns an empty count array without touching the
        // database.
        if (all.isEmpty()) {
            return new int[0];
        }
        List<Object[]> args = all.stream().map(QueryDslJdbcTemplate::getBindingsObjArray).collect(Collectors.toList());
        // Every batch entry runs the first entry's SQL, so all rows must render the same
        // statement. Only the bindings differ, for example two addBatch calls giving two Object[]
        // and a two-element result.
        return batchUpdate(all.get(0).getSQL(), args);
    }
}
