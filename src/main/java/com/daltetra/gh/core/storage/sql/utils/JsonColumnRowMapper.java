/*
 * Spring RowMapper that reads one column as a string, found by the SQL name from its Querydsl
 * column metadata, and parses it with JSON.parse into a reflective Type, so generic targets work
 * too. The static parse helpers let other mappers read further JSON columns of the same row by
 * name or by path.
 */
package com.daltetra.gh.core.storage.sql.utils;

import com.daltetra.dip.utils.JSON;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ColumnMetadata;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads one JSON column of the row, by its name, into the given type; SQL NULL gives null.
 */
public class JsonColumnRowMapper<T> implements RowMapper<T> {
    private final String columnName;
    private final Type type;

    public JsonColumnRowMapper(Path<?> column, Type type) {
        // The column name is resolved once, here, and reused for every row.
        this.columnName = ColumnMetadata.getName(column);
        this.type = type;
    }

    @Override
    public T mapRow(ResultSet rs, int rowNum) throws SQLException {
        return parse(rs, columnName, type);
    }

    public static <U> U parse(ResultSet rs, String columnName, Type type) throws SQLException {
        String json = rs.getString(columnName);
        return json == null ? null : JSON.parse(json, type);
    }

    public static <U> U parse(ResultSet rs, Path<?> column, Type type) throws SQLException {
        return parse(rs, ColumnMetadata.getName(column), type);
    }
}
