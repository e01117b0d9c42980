package com.daltetra.gh.core.context;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Opens the action context around each @GovernAction method.
 */
@Aspect
@Component
public class GovernActionAspect {
    @Around("@annotation(governAction)")
    public Object aroundGovernAction(ProceedingJoinPoint joinPoint, GovernAction governAction) throws Throwable {
        try (GovernActionContext.Scope ignored = GovernActionContext.open(governAction.value(), null)) {
            return joinPoint.proceed();
        }
    }
}
