// Stand-in for the SPNEGO library's SpnegoPrincipal: a Kerberos principal name "login@REALM", as
// read by the dip SpnegoHelper stand-in from the Negotiate header, with no ticket verified.
package net.sourceforge.spnego;

import java.security.Principal;

public class SpnegoPrincipal implements Principal {
    private final String name;

    public SpnegoPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The part after the last '@', or null for a principal without realm. */
    public String getRealm() {
        int at = name.lastIndexOf('@');
        return at < 0 ? null : name.substring(at + 1);
    }
}
