package com.daltetra.gh.core.context;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Opens the action context around each @GovernAction method, for the user that CallTracingAspect,
 * which runs first, has put in the logging context of the call.
 */
@Aspect
@Component
public class GovernActionAspect {
    /**
     * Binding the annotation as a parameter gives its value here without reflection.
     */
    @Around("@annotation(governAction)")
    public Object aroundGovernAction(ProceedingJoinPoint joinPoint, GovernAction governAction) throws Throwable {
        // The user is null when the logging context has none. Try-with-resources ends the action
        // even when proceed throws.
        try (GovernActionContext.Scope ignored = GovernActionContext.open(governAction.value(), (String) MDC.get("user"))) {
            return joinPoint.proceed();
        }
    }
}
