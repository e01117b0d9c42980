// Stand-in for the lastpass SAML SDK's AttributeSet: the NameID and the attributes that the dip
// SAMLHelper stand-in reads from a posted SAML response. No signature or certificate is checked.
package com.lastpass.saml;

import java.util.List;
import java.util.Map;

public class AttributeSet {
    private final String nameId;
    private final Map<String, List<String>> attributes;

    public AttributeSet(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = attributes;
    }

    public String getNameId() {
        return nameId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
