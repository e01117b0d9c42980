// Stand-in for the DIP platform's LoggableAPIResource: a resource that names the identifiers to log for it.
package com.daltetra.dip.logging;

import java.util.Map;

public interface LoggableAPIResource {
    Map<String, Object> getLoggableIdentifiers();
}
