package com.daltetra.gh.core.storage.sql.utils;

import com.daltetra.dip.utils.JSON;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Querydsl expressions over PostgreSQL jsonb. Values always travel as bindings; only key paths
 * fixed by the code are written into the SQL text.
 */
public class QueryBuilderUtils {
    /**
     * The object serialized to JSON, bound as a parameter and cast to jsonb.
     */
    public static Expression<Object> toJsonbAsExpression(Object o) {
        // The JSON text is bound as a parameter and only cast to jsonb inside the SQL.
        return Expressions.template(Object.class, "{0}::jsonb", Expressions.constant(JSON.json(o)));
    }

    /**
     * Same as toJsonbAsExpression, typed Object so that it goes to the set(path, value) form of
     * the Querydsl clauses, which also takes expressions.
     */
    public static Object toJsonb(Object o) {
        return toJsonbAsExpression(o);
    }

    /**
     * newJson, with the key copied over from the stored JSON of the column when it holds it there.
     */
    public static Object copyJsonFieldIfExists(Path<Object> column, Expression<String> key, Expression<Object> newJson) {
        // When the stored JSON lacks the key or holds null there, jsonb_strip_nulls leaves {} and
        // newJson is kept unchanged. Otherwise the stored value wins, since || keeps the right
        // operand. Stored {"a":1}, new {"a":2,"b":3} and key "a" give {"a":1,"b":3}.
        return Expressions.template(Object.class,
                "({2} || jsonb_strip_nulls(jsonb_build_object({1}::text, {0} -> {1}::text)))", column, key, newJson);
    }

    /**
     * The JSON object json with the key set to value.
     */
    public static Expression<Object> jsonAddBuiltField(Expression<?> value, Expression<?> json, String key) {
        // The key is bound as a parameter; the value replaces whatever json held under that key.
        return Expressions.template(Object.class, "({1} || jsonb_build_object({2}::text, {0}))", value, json, Expressions.constant(key));
    }

    /**
     * The jsonb value found under the key path inside the column.
     */
    public static Expression<Object> jsonObject(Path<Object> column, String... path) {
        List<Object> args = new ArrayList<>();
        String keys = keysArray(args, column, path);
        // #> follows the text[] path; a missing path gives SQL NULL.
        return Expressions.template(Object.class, "({0} #> " + keys + ")", args.toArray());
    }

    /**
     * Adds the column and the keys to the template's arguments and returns the keys as a text[] of
     * their parameters.
     */
    private static String keysArray(List<Object> args, Path<Object> column, String... path) {
        args.add(column);
        for (String key : path) {
            args.add(Expressions.constant(key));
        }
        // Placeholders start at {1} because {0} is the column. Two keys give "ARRAY[{1},
        // {2}]::text[]".
        return "ARRAY[" + IntStream.rangeClosed(1, path.length).mapToObj(i -> "{" + i + "}").collect(Collectors.joining(", ")) + "]::text[]";
    }

    /**
     * The column's JSON with value (as JSON) set under the key path.
     */
    public static Object jsonSetField(Object value, Path<Object> column, String... path) {
        List<Object> args = new ArrayList<>();
        String keys = keysArray(args, column, path);
        // The value takes the index after the last key: with keys "a" and "b" it is {3}.
        args.add(Expressions.constant(JSON.json(value)));
        return Expressions.template(Object.class,
                "jsonb_set({0}, " + keys + ", {" + (path.length + 1) + "}::jsonb, true)", args.toArray());
    }

    /**
     * All the columns of a table or sub-query alias: alias.*
     */
    public static Expression<Object> allStar(Path<?> alias) {
        return Expressions.template(Object.class, "{0}.*", alias);
    }
}
