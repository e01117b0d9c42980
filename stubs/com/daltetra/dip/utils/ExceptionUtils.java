// Stand-in for the DIP platform's ExceptionUtils: the messages of an exception and of its causes on one line.
package com.daltetra.dip.utils;

public class ExceptionUtils {
    public static String getMessageWithCauses(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) {
                sb.append(", caused by: ");
            }
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
        }
        return sb.toString();
    }
}
