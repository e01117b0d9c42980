/*
 * Spring component mapping rows to CustomPage objects from the custom page JSON column via
 * JsonColumnRowMapper.
 */
package com.daltetra.gh.core.storage.sql.custom_pages;

import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.storage.sql.model.QCustomPages;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class CustomPageRowMapper extends JsonColumnRowMapper<CustomPage> {
    public CustomPageRowMapper() {
        // Queries that use it must select this column.
        super(QCustomPages.customPages.customPageJson, CustomPage.class);
    }
}
