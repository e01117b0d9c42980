// Stand-in for the DIP platform's MainLoggingConfigurator: sets up log4j for a process. Every process logs at INFO to
// stderr; the server also appends to DIP_HOME/run/backend.log.
package com.daltetra.dip.logging;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MainLoggingConfigurator {
    public enum ProcessType {
        DKU,
        BACKEND
    }

    public static void configure(ProcessType processType) {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.setLevel(Level.INFO);
        PatternLayout layout = new PatternLayout("[%d] [%t] [%p] [%c] %m%n");
        root.addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR));
        if (processType == ProcessType.BACKEND) {
            File logFile = DKUApp.getFile("run", "backend.log");
            try {
                root.addAppender(new FileAppender(layout, logFile.getPath(), true));
            } catch (IOException e) {
                root.warn("Cannot log to " + logFile, e);
            }
        }
    }
}
