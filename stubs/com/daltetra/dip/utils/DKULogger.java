// Stand-in for the DIP platform's DKULogger: a thin logger over log4j with printf-style variants.
package com.daltetra.dip.utils;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class DKULogger {
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public static DKULogger getLogger(Class<?> clazz) {
        return new DKULogger(Logger.getLogger(clazz));
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Supplier<String> message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message.get());
        }
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void infoV(String format, Object... args) {
        logger.info(format(format, args));
    }

    public void warnV(String format, Object... args) {
        logger.warn(format(format, args));
    }

    public void warnV(Throwable t, String format, Object... args) {
        logger.warn(format(format, args), t);
    }

    public void errorV(Throwable t, String format, Object... args) {
        logger.error(format(format, args), t);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
