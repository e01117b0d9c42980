// Stand-in for the DIP platform's SSO login mapper: applies the remapping rules of the SSO settings.
package com.daltetra.dip.security.sso;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSOUserMapper {
    private final List<SSOSettings.RemappingRule> rules;

    public SSOUserMapper(List<SSOSettings.RemappingRule> rules) {
        this.rules = rules;
    }

    /** The first rule whose pattern matches the whole login rewrites it; without a match the login is kept. */
    public String remapProvidedLogin(String login) {
        if (login == null || rules == null) {
            return login;
        }
        for (SSOSettings.RemappingRule rule : rules) {
            Matcher m = Pattern.compile(rule.ruleFrom).matcher(login);
            if (m.matches()) {
                return m.replaceFirst(rule.ruleTo == null ? "" : rule.ruleTo);
            }
        }
        return login;
    }
}
