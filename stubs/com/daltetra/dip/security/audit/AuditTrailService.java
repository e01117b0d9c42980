// Stand-in for the DIP platform's AuditTrailService: writes each audit event as one JSON line to the "dku.audit" log.
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {
    private static final DKULogger logger = DKULogger.getLogger("dku.audit");

    public static class EmittableAuditObj {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private EmittableAuditObj(String msgType) {
            fields.put("msgType", msgType);
        }

        public EmittableAuditObj with(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        public void emit() {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("timestamp", System.currentTimeMillis());
            event.putAll(AuditContextBase.getFields());
            event.putAll(fields);
            logger.info(JSON.json(event));
        }
    }

    public EmittableAuditObj generic(String msgType) {
        return new EmittableAuditObj(msgType);
    }

    public EmittableAuditObj failure(String msgType, Throwable e) {
        return new EmittableAuditObj(msgType + "-failed")
                .with("errorType", e.getClass().getSimpleName())
                .with("error", e.getMessage());
    }
}
