// Stand-in for the DIP platform's licensing limits computer. There is no licence server here, so
// every licensed feature is refused: nothing can turn a feature on.
package com.daltetra.dip.server.services.licensing;

import org.springframework.stereotype.Component;

@Component
public class LimitsStatusComputer {

    public void checkFeatureAllowed(String feature, String action) throws LicenseLimitException {
        throw new LicenseLimitException("Your licence does not allow " + feature + ", cannot " + action);
    }

    public static class LicenseLimitException extends Exception {
        public LicenseLimitException(String message) {
            super(message);
        }
    }
}
