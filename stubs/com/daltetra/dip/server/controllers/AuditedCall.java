// Stand-in for the DIP platform's AuditedCall: call tracing emits one audit event for the call, made of the
// key/value pairs given (e.g. {"msgType", "logout"}).
package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuditedCall {
    String[] value();
}
