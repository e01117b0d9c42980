// Stand-in for the DIP platform's polymorphic JSON Mapping: one subclass and its "type" value.
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Mapping {
    Class<?> value();

    String type();
}
