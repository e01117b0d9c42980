// Stand-in for the DIP platform's PolyJSON annotation: marks a base class whose JSON carries a "type" discriminator.
package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyJSON {
    Mapping[] value();
}
