// Stand-in for the DIP platform's CallTracingAspectBase: what the call-tracing aspect logs and audits around each
// controller call.
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

public abstract class CallTracingAspectBase {
    private static final DKULogger callsLogger = DKULogger.getLogger("dku.tracing.calls");
    private static final DKULogger authLogger = DKULogger.getLogger("dku.auth.failures");
    private static final AtomicLong callCounter = new AtomicLong();

    @Autowired
    private AuditTrailService auditTrailService;

    /** The path that the method's @RequestMapping maps, or the method name when it maps none */
    protected String getMapping(Method method) {
        RequestMapping rm = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (rm != null && rm.path().length > 0) {
            return rm.path()[0];
        }
        return method.getName();
    }

    protected void setAuditContext(String mapping) {
        AuditContextBase.setCallPath(mapping);
    }

    protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature signature) {
        return new AllCallsLoggingContext(signature.getMethod(), auditTrailService);
    }

    /** Logs failures that mean the caller is not, or wrongly, authenticated */
    protected void reportPossibleAuthenticationFailure(Throwable thrown, String login) {
        if (thrown instanceof SecurityException || thrown instanceof DKUSecurityException || thrown instanceof UserAuthenticationException) {
            authLogger.warn("Authentication or authorization failure on " + AuditContextBase.getFields().get("callPath")
                    + (login != null ? " for " + login : "") + " from " + AuditContextBase.getFields().get("clientIP") + ": " + thrown.getMessage());
        }
    }

    public static class AllCallsLoggingContext {
        private final long callId = callCounter.incrementAndGet();
        private final Method method;
        private final AuditTrailService auditTrailService;
        private Throwable thrown;

        AllCallsLoggingContext(Method method, AuditTrailService auditTrailService) {
            this.method = method;
            this.auditTrailService = auditTrailService;
        }

        public void logStart(String mapping, String user, AuthCtx authCtx, HttpServletRequest request) {
            callsLogger.debug("[ct: " + callId + "] Start call: " + mapping + " [" + (request != null ? request.getMethod() : "-") + "] user=" + user);
        }

        public void logDone(String mapping, String user, AuthCtx authCtx, long executeTime, Throwable thrown, HttpServletRequest request) {
            this.thrown = thrown;
            callsLogger.info("[ct: " + callId + "] Done call: " + mapping + " [" + (request != null ? request.getMethod() : "-") + "] user=" + user
                    + " time=" + executeTime + "ms" + (thrown != null ? " failed: " + thrown.getClass().getSimpleName() + ": " + thrown.getMessage() : ""));
        }

        /**
         * Calls marked @AuditedCall are audited with the pairs they give, calls marked @AuditInline or
         * @AuditNotNeeded not at all, and other calls with a generic event.
         */
        public void emitAudit(long executeTime) {
            if (auditTrailService == null || method.isAnnotationPresent(AuditInline.class) || method.isAnnotationPresent(AuditNotNeeded.class)) {
                return;
            }
            AuditedCall audited = method.getAnnotation(AuditedCall.class);
            AuditTrailService.EmittableAuditObj obj;
            if (audited != null) {
                String[] pairs = audited.value();
                String msgType = "api-call";
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    if (pairs[i].equals("msgType")) {
                        msgType = pairs[i + 1];
                    }
                }
                obj = thrown != null ? auditTrailService.failure(msgType, thrown) : auditTrailService.generic(msgType);
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    if (!pairs[i].equals("msgType")) {
                        obj.with(pairs[i], pairs[i + 1]);
                    }
                }
            } else {
                obj = thrown != null ? auditTrailService.failure("api-call", thrown) : auditTrailService.generic("api-call");
            }
            obj.with("callTime", executeTime).emit();
        }
    }
}
