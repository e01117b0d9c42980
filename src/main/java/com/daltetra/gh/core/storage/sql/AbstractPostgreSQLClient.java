package com.daltetra.gh.core.storage.sql;

import com.querydsl.sql.SQLQueryFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the PostgreSQL DAOs: queries are built with sqlQueryFactory and run through
 * querydslJdbcTemplate, inside the current Spring transaction.
 */
public abstract class AbstractPostgreSQLClient {
    @Autowired
    protected SQLQueryFactory sqlQueryFactory;

    @Autowired
    protected QueryDslJdbcTemplate querydslJdbcTemplate;
}
