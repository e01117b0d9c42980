/*
 * Around-advice applied to every method annotated directly with @RequestMapping. For each call,
 * doCall resolves the caller's auth context in a read transaction and fills the logging MDC and
 * audit context. It also starts a per-mapping metrics timer and adds product-version headers
 * before running the handler. In a finally block it writes a backend-time header, records response
 * size and call logs and audit, and reports authentication failures. It then clears the
 * thread-local state so nothing leaks into the next request handled by the same thread.
 */
package com.daltetra.gh.server.controllers;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.server.CountingHttpServletResponseWrapper;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1)
/*
 * The @Order tells which pointcut is executed first.
 */
public class CallTracingAspect extends CallTracingAspectBase {

	private static final String VERSION_ID_HEADER = "version-id";
	private static final String VERSION_MISMATCH_HEADER = "version-mismatch-refresh-prompt";
	
	/**
	 * Version and the hide-version setting are read once here; doCall only uses these cached
	 * values.
	 */
	@PostConstruct
	public void init() {
		logger.info("Hello Daltetra Govern, keeper of the light!");
		
		productVersion = DKUApp.getDSSVersion().product_version;
		hideVersionWhenNotLogged = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.hideVersionStringsWhenNotLogged;
	}

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private TransactionService transactionService;
	
	private String productVersion;
	private boolean hideVersionWhenNotLogged;

	@Around("traceRequestMapping()")
	public Object doCall(final ProceedingJoinPoint joinpoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinpoint.getSignature();
		Method method = signature.getMethod();
		String mapping = getMapping(method);
		setAuditContext(mapping);

		// Metric names derive from the mapping: "/api/login" becomes ".api.login", giving timer
		// "dku.api.internal.calltime.api.login"; any '*' becomes '_'.
		String sanitizedMapping = mapping.replace('/', '.').replace('*', '_');
		Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + sanitizedMapping);
		Timer.Context timerCtx = timer.time();

		long startTime = System.currentTimeMillis();

		AuthCtx authCtx = null;
		AuthCtxUsage authCtxUsage = null;

		String displayedUserStr = null;
		HttpServletRequest request = null;
		// Failing to resolve the caller is not fatal. Security exceptions and any other error,
		// including a missing request context, are logged, and the call proceeds with a null
		// authCtx and possibly a null request.
		try (Transaction t = transactionService.beginRead(IsolationLevel.YOLO, "[CallTracingAspect: " + method.toGenericString() + "]")) {
			request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
			AuditContextBase.setIPInfo(request);

			authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
			authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();

			if (authCtx != null) {
				AuditContextBase.setAuthContext(authCtx);
				displayedUserStr = authCtx.getIdentifier();
			}
		} catch (SecurityException | DKUSecurityException e) {
			// Tracing is OK not to be authenticated
			logger.info("Failed to trace call info: " + ExceptionUtils.getMessageWithCauses(e));
		} catch (Exception e) {
			logger.info("Failed to trace call info: ", e);
		}

		// The user key is only added for authenticated callers; the mapping and start time are
		// always set.
		if (displayedUserStr != null) {
			MDC.put("user", displayedUserStr);
		}
		MDC.put("apiCall", mapping);
		MDC.put("_apiCallStartTime", startTime);

		AllCallsLoggingContext aclc = buildAllCallsLoggingContext(joinpoint, signature);
		aclc.logStart(mapping, displayedUserStr, authCtx, request);
		try {
			// Version headers are sent only when the request is known and either the caller is
			// authenticated or hiding is turned off. A failure here is logged and never blocks the
			// call.
			if (request != null && (authCtx != null || !hideVersionWhenNotLogged)) {
				HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
				if (response != null) {
					addVersionToResponse(request, response, productVersion);
				}
			}
		} catch (Exception e) {
			logger.error("Unable to set product version into HTTP response", e);
		}

		// Keeps the handler's failure so logDone and reportPossibleAuthenticationFailure see it;
		// the throwable is rethrown unchanged.
		Throwable thrown = null;
		try {
			return joinpoint.proceed();
		} catch (Throwable t) {
			thrown = t;
			throw t;
		} finally {
			long endTime = System.currentTimeMillis();
			long executeTime = endTime - startTime;
			try {
				HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
				if (response != null) {
					// Set in finally, so it also covers calls that threw; per the servlet API, a
					// header set after the response is committed has no effect.
					response.setHeader("DKU-Call-BackendTime", Long.toString(executeTime));
				}
			} catch (Exception e) {
				logger.error("Backend time header could not be set", e);
			}

			timerCtx.stop();
			try {
				if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes sra) {
					HttpServletResponse response = sra.getResponse();
					// Response size is only recorded when the response is wrapped by the counting
					// wrapper; otherwise no histogram update happens.
					if (response instanceof CountingHttpServletResponseWrapper countingResponse) {
						DSSMetrics.registry().histogram("dku.api.internal.response.size" + sanitizedMapping).update(countingResponse.getByteCount());
					}
				}
			} catch (Exception e) {
				logger.error("Cannot compute the response size", e);
			}
			aclc.logDone(mapping, displayedUserStr, authCtx, executeTime, thrown, request);
			aclc.emitAudit(executeTime);
			reportPossibleAuthenticationFailure(thrown, null);

			// The auth-context usage is closed only after logging and audit have used authCtx.
			if (authCtxUsage != null) {
				authCtxUsage.close();
			}
			
			// MDC, audit context and resource-usage context are thread-bound, so they are cleared
			// on every path before the thread serves another request.
			MDC.clear();
			AuditContextBase.reset();
			CurrentComputeResourceUsageContext.clear();
		}
	}
	
	@Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
	public void traceRequestMapping() { }
	
	/**
	 * If a product version is available, add the version ID to the response headers and to the Vary header,
	 * and flag a mismatch with the version ID sent by the client.
	 */
	private static void addVersionToResponse(HttpServletRequest request, HttpServletResponse response, String currentVersionId) {
		// A blank or "Unknown" version skips every header, including the mismatch flag.
		if (StringUtils.isBlank(currentVersionId) || currentVersionId.equals("Unknown")) {
			// Don't set the product version if we don't have a reliable versionId
			return;
		}
		
		response.addHeader(VERSION_ID_HEADER, currentVersionId);
		
		if (response.containsHeader(HttpHeaders.VARY)) {
			Collection<String> varyHeaders = response.getHeaders(HttpHeaders.VARY);
			// Existing Vary values are split on commas and merged into a set. Exact duplicates
			// collapse but order is not kept, and values are not trimmed, so "Accept, Origin"
			// keeps " Origin" with its space. "Accept-Encoding" plus version-id is written back as
			// one comma-joined value.
			Set<String> varyValues = varyHeaders.stream()
					.filter(StringUtils::isNotBlank)
					.flatMap(v -> Arrays.stream(v.split(",")))
					.filter(StringUtils::isNotBlank).collect(Collectors.toSet());
			varyValues.add(VERSION_ID_HEADER);
			response.setHeader(HttpHeaders.VARY, String.join(",", varyValues));
		} else {
			response.addHeader(HttpHeaders.VARY, VERSION_ID_HEADER);
		}
		
		String requestVersionId = request.getHeader(VERSION_ID_HEADER);
		// The mismatch flag is only raised when the client sent a non-blank version that differs;
		// a client sending no version never gets it.
		if (!StringUtils.isBlank(requestVersionId) && !currentVersionId.equals(requestVersionId)) {
			response.addHeader(VERSION_MISMATCH_HEADER, "true");
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.tracing");
}
