/*
 * Represents a four-part version number (major, minor, revision, build). It is built from
 * integers, a dotted string, or the version attributes on an export document's root element. A
 * build of -1 marks a version given without one; toString then prints three parts, and compareTo
 * treats it as matching any build. Comparison goes part by part from major down, which orders the
 * migrators and decides when migration stops.
 */
package com.brilabex.migration;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Version implements Comparable<Version> {

    public static final String VERSION_DELIMITER = ".";

    private int _major = 0;
    private int _minor = 0;
    private int _revision = 0;
    private int _build = 0;

    public Version(int major, int minor, int revision, int build){
        init(major, minor, revision, build);
    }

    public Version(int major, int minor, int revision){
        // Build -1 means no build, so Version(4,2,0) prints as "4.2.0" and compares equal to 4.2.0
        // with any build.
        this(major, minor, revision, -1);
    }

    public Version(String versionString){
        // The limit of 4 keeps any text after the third dot in one part, so parsing the build of
        // "4.1.0.5.6" throws. Fewer than three parts, or any non-numeric part, also throws.
        String[] versionParts = versionString.split(Pattern.quote(VERSION_DELIMITER),4);
        init(Integer.parseInt(versionParts[0]),
                Integer.parseInt(versionParts[1]),
                Integer.parseInt(versionParts[2]),
                versionParts.length > 3 ? Integer.parseInt(versionParts[3]) : -1);
    }

    /**
     * Parts whose attributes are absent stay 0, including build, so a document without version
     * attributes gives an empty version.
     */
    public Version(Document exportDoc){
        setPropertiesFromExportDocument(exportDoc);
    }

    public static Version fromString(String versionString){
        return new Version(versionString);
    }

    public static Version fromXml(Document exportDoc){
        return new Version(exportDoc);
    }

    /**
     * True when no part is positive, so 0.0.0 with build -1 also counts as empty.
     */
    public boolean isEmpty(){
        return (getMajor() <= 0 &&
                getMinor() <= 0 &&
                getRevision() <= 0 && getBuild() <= 0);
    }

    public int getMajor(){
        return _major;
    }

    public int getMinor(){
        return _minor;
    }

    public int getRevision(){
        return _revision;
    }

    public int getBuild(){
        return _build;
    }

    private void init(int major, int minor, int revision, int build){
        _major = major;
        _minor = minor;
        _revision = revision;
        _build = build;
    }

    private void setPropertiesFromExportDocument(Document exportDoc){
        Element rootElement = exportDoc.getDocumentElement();
        if(rootElement != null) {
            NamedNodeMap attributes = rootElement.getAttributes();
            if (attributes != null) {

                Node nodeMajor = attributes.getNamedItem("majorVersion");
                if (nodeMajor != null) {
                    // A non-numeric attribute value throws NumberFormatException out of the
                    // constructor.
                    _major = Integer.parseInt(nodeMajor.getNodeValue());
                }
                Node nodeMinor = attributes.getNamedItem("minorVersion");
                if (nodeMinor != null) {
                    _minor = Integer.parseInt(nodeMinor.getNodeValue());
                }
                Node nodeRevision = attributes.getNamedItem("revision");
                if (nodeRevision != null) {
                    _revision = Integer.parseInt(nodeRevision.getNodeValue());
                }

                Node nodeBuild = attributes.getNamedItem("build");
                if (nodeBuild != null) {
                    _build = Integer.parseInt(nodeBuild.getNodeValue());
                }

            }
        }
    }

    @Override
    public boolean equals(Object obj){
        boolean isEqual = false;

        // If the object is null then return false
        if (obj == null) {
            return false;
        }

        // Return false if the classes do not match
        if (obj.getClass() != getClass()) {
            return false;
        }

        Version v = (Version)obj;
        if(getMajor() == v.getMajor() &&
                getMinor() == v.getMinor() &&
                getRevision() == v.getRevision() &&
                getBuild() == v.getBuild()){
            isEqual = true;
        }

        return isEqual;
    }

    @Override
    public int compareTo(Version v) {
        // Default result: this object is 'less than' the object to which it is compared
        int compareResult = -1;

        if(this.getMajor() == v.getMajor()){
            if(this.getMinor() == v.getMinor()){
                if(this.getRevision() == v.getRevision()){
                    if(this.getBuild() == v.getBuild() || this.getBuild() < 0 || v.getBuild() < 0) {
                        compareResult = 0;
                    } else if(this.getBuild() > v.getBuild()) {
                        compareResult = 1;
                    }
                } else if(this.getRevision() > v.getRevision()){
                    compareResult = 1;
                }
            } else if(this.getMinor() > v.getMinor()){
                compareResult = 1;
            }
        } else if(this.getMajor() > v.getMajor()){
            compareResult = 1;
        }

        return compareResult;
    }

    @Override
    public String toString(){
        String delim = VERSION_DELIMITER;
        StringBuilder sb = new StringBuilder();
        sb.append(getMajor());
        sb.append(delim);
        sb.append(getMinor());
        sb.append(delim);
        sb.append(getRevision());

        // Negative builds are left out, so only versions that have a build print four parts.
        if(getBuild() >= 0) {
            sb.append(delim);
            sb.append(getBuild());
        }

        return sb.toString();
    }
}
