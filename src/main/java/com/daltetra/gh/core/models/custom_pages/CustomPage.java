package com.daltetra.gh.core.models.custom_pages;

/**
 * A page of the instance, stored as JSON under its id.
 */
public class CustomPage {
    /**
     * Storage key of the page. A different id stores a separate page.
     */
    public String id;
}
