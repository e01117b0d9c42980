// Stand-in for the DIP platform's InfoMessage model: a severity-tagged message, and a list of them with summary flags.
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

public class InfoMessage {
    public enum Severity { INFO, WARNING, ERROR }

    public Severity severity;
    public String code;
    public String message;

    public static class InfoMessages {
        public List<InfoMessage> messages = new ArrayList<>();
        public boolean anyMessage;
        public boolean warning;
        public boolean error;

        public void addMessage(Severity severity, String code, String message) {
            InfoMessage infoMessage = new InfoMessage();
            infoMessage.severity = severity;
            infoMessage.code = code;
            infoMessage.message = message;
            messages.add(infoMessage);
            anyMessage = true;
            warning |= severity == Severity.WARNING;
            error |= severity == Severity.ERROR;
        }
    }
}
