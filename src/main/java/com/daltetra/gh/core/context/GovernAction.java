package com.daltetra.gh.core.context;

import com.daltetra.gh.core.models.history.ActionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The history revisions written during a call to the annotated method belong to one action of
 * this type (see GovernActionAspect).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GovernAction {
    /**
     * Type of the action opened around the annotated call. A nested annotated call keeps the outer
     * action's type.
     */
    ActionType value();
}
