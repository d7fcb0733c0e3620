/*
 * Holds one user record as a DOM element and moves it between per-user XML files, other XML trees
 * and a new blank record. A record is filled by loadFromFile, loadFromXML or create. Callers test
 * exists() to see whether a load found anything, and saveToFile writes the record back with its
 * password replaced by an MD5 hex digest. The getters return null or false while no record is
 * held.
 */
package com.serotonin.dglux;

import com.serotonin.util.XmlUtilsTS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DGUser {
	private static final Log LOG = LogFactory.getLog(DGUser.class);

    /**
     * Root user element. It is null until a load succeeds or create is called, and the getters
     * check for that.
     */
    private Element userElement;

    public void loadFromFile(String username) {
        try {
            File file = new File(Lifecycle.userDBPath + username + ".xml");
            // A missing file is not an error: the element is left unchanged, so exists() stays
            // false on a fresh instance.
            if (file.exists())
                userElement = XmlUtilsTS.parse(file).getDocumentElement();
        }
        catch (Exception e) {
            // Parse and I/O failures are only logged, which looks the same to callers as a missing
            // file.
            LOG.error("", e);
        }
    }

    public void loadFromXML(Element source) {
    	Document doc = XmlUtilsTS.newDocument();
        // Deep-imports the source into a new document so that later edits here never change the
        // caller's tree.
        doc.appendChild(doc.importNode(source, true));
        userElement = doc.getDocumentElement();
    }

    public boolean exists() {
        return userElement != null;
    }

    public void create(String username) {
        Document doc = XmlUtilsTS.newDocument();
        // Builds <user><login>username</login></user> with no password element.
        userElement = XmlUtilsTS.appendElement(doc, "user");
        XmlUtilsTS.appendTextElement(userElement, "login", username);
    }

    public boolean isSuperUser() {
        if (userElement != null)
            return XmlUtilsTS.getChildElementTextAsBoolean(userElement, "superUser", false);
        return false;
    }

    public String getLoginName() {
        if (userElement != null)
            return XmlUtilsTS.getChildElementText(userElement, "login");
        return null;
    }

    public String getPassword() {
        if (userElement != null)
            return XmlUtilsTS.getChildElementText(userElement, "password");
        return null;
    }

    public void appendToNode(Element parent){
    	if(userElement != null){
    		// The imported copy is stripped of its password element, while this object's own
    		// element keeps it.
    		parent.appendChild(parent.getOwnerDocument().importNode(userElement, true));
    		Element user = XmlUtilsTS.getChildElement(parent, "user");
    		Element password = XmlUtilsTS.getChildElement(user, "password");
    		if(password != null){
    			user.removeChild(password);
    		}
    	}
    }
    
    public void saveToFile() throws Exception {
        String loginName = getLoginName();
        String password = getPassword();
        // With a password of "secret", the saved file and the in-memory element both hold
        // md5("secret"), so getPassword returns the digest after saving.
        if (!StringUtils.isBlank(password)) {
            // Save the password in MD5
            Element passElement = XmlUtilsTS.getChildElement(userElement, "password");
            passElement.setTextContent(md5(password));
        }

        // Uses the same path rule as loadFromFile, userDBPath + login + ".xml", so a saved record
        // can be reloaded by its login name.
        BufferedWriter writer = new BufferedWriter(new FileWriter(Lifecycle.userDBPath + loginName + ".xml"));
        XmlUtilsTS.writeXml(userElement.getOwnerDocument(), new StreamResult(writer), null, 2, true, null);
        writer.close();
    }

    public static String md5(String input) {
        try {
            // getBytes uses the platform default charset, so the digest of non-ASCII input depends
            // on that setting.
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(input.getBytes());
            byte[] digest = m.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++)
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
