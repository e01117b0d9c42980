// Stand-in for the DIP platform's SAML service provider helper. It checks no signature and trusts
// no certificate: the posted SAML response is only base64-decoded and parsed, and its NameID and
// attributes are taken as they are. The AuthnRequest it sends is unsigned.
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.SAMLException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SAMLHelper {
    private static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /** Relay state sent to the identity provider -> where to go once logged in; each is used once. */
    private static final Map<String, String> relayStates = Collections.synchronizedMap(new LinkedHashMap<>());

    private final SSOSettings.SAMLParams params;

    public SAMLHelper(SSOSettings.SAMLParams params) {
        this.params = params;
    }

    /** The identity provider's sign-on URL with a deflated AuthnRequest and a fresh relay state for redirectTo. */
    public SSORedirectURL getRedirectURL(String redirectTo) throws SAMLException {
        if (StringUtils.isBlank(params.idpSSOURL)) {
            throw new SAMLException("The SAML settings name no identity provider sign-on URL");
        }
        String request = "<samlp:AuthnRequest xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION_NS + "\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " AssertionConsumerServiceURL=\"" + escape(params.acsURL) + "\">"
                + "<saml:Issuer>" + escape(params.spEntityId) + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new SAMLException("Cannot encode the SAML request", e);
        }
        String relayState = UUID.randomUUID().toString();
        relayStates.put(relayState, redirectTo);
        String url = params.idpSSOURL + (params.idpSSOURL.contains("?") ? "&" : "?")
                + "SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8)
                + "&RelayState=" + relayState;
        return new SSORedirectURL(url);
    }

    /** Where the relay state said to go, once; "/" for a missing, unknown or already used relay state. */
    public String consumeRelayState(String relayState) {
        String target = relayState == null ? null : relayStates.remove(relayState);
        return target != null ? target : "/";
    }

    /** Reads the base64 SAML response: its status must be Success; returns the assertion's NameID and attributes. */
    public AttributeSet validateResponse(String samlResponse) throws SAMLException {
        if (StringUtils.isBlank(samlResponse)) {
            throw new SAMLException("No SAML response in the request");
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse)));
        } catch (Exception e) {
            throw new SAMLException("Cannot read the SAML response", e);
        }
        Element status = first(doc.getDocumentElement(), PROTOCOL_NS, "StatusCode");
        if (status == null || !SUCCESS.equals(status.getAttribute("Value"))) {
            throw new SAMLException("SAML response status is not Success: " + (status == null ? "none" : status.getAttribute("Value")));
        }
        Element assertion = first(doc.getDocumentElement(), ASSERTION_NS, "Assertion");
        if (assertion == null) {
            throw new SAMLException("SAML response holds no assertion");
        }
        Element nameId = first(assertion, ASSERTION_NS, "NameID");
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        NodeList attributeNodes = assertion.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
        for (int i = 0; i < attributeNodes.getLength(); i++) {
            Element attribute = (Element) attributeNodes.item(i);
            List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), k -> new ArrayList<>());
            NodeList valueNodes = attribute.getElementsByTagNameNS(ASSERTION_NS, "AttributeValue");
            for (int j = 0; j < valueNodes.getLength(); j++) {
                values.add(valueNodes.item(j).getTextContent().trim());
            }
        }
        return new AttributeSet(nameId == null ? null : nameId.getTextContent().trim(), attributes);
    }

    /** The login is the value of the settings' login attribute, or the NameID when none is set; name and email from their attributes. */
    public UserIdentity getUserIdentity(AttributeSet aset) throws SAMLException {
        String login = StringUtils.isNotBlank(params.loginAttribute) ? firstValue(aset, params.loginAttribute) : aset.getNameId();
        if (StringUtils.isBlank(login)) {
            throw new SAMLException("The SAML response carries no login"
                    + (StringUtils.isNotBlank(params.loginAttribute) ? " in attribute " + params.loginAttribute : ""));
        }
        UserIdentity identity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, login);
        identity.displayName = firstValue(aset, params.displayNameAttribute);
        identity.email = firstValue(aset, params.emailAttribute);
        return identity;
    }

    private static String firstValue(AttributeSet aset, String attribute) {
        List<String> values = attribute == null ? null : aset.getAttributes().get(attribute);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Element first(Element root, String ns, String localName) {
        NodeList nodes = root.getElementsByTagNameNS(ns, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
