// Stand-in for the common library's AuditContextBase: who calls, from where and on which path, for the audit
// events emitted by the current thread's call.
package com.daltetra.common.audit;

import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditContextBase {
    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(LinkedHashMap::new);

    public static void setIPInfo(HttpServletRequest request) {
        CONTEXT.get().put("clientIP", request.getRemoteAddr());
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null) {
            CONTEXT.get().put("forwardedFor", forwardedFor);
        }
    }

    public static void setAuthContext(AuthCtx authCtx) {
        CONTEXT.get().put("authUser", authCtx.getIdentifier());
        CONTEXT.get().put("authSource", authCtx.getAuthSource());
    }

    public static void setCallPath(String path) {
        CONTEXT.get().put("callPath", path);
    }

    /** The fields that every audit event of this call carries */
    public static Map<String, Object> getFields() {
        return new LinkedHashMap<>(CONTEXT.get());
    }

    public static void reset() {
        CONTEXT.remove();
    }
}
