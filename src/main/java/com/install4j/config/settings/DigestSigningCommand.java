/*
 * Holds the settings for an external command that signs a digest: a certificate file path, a
 * command line and a batch flag. Each setter fires a property change with the old and new value
 * and then stores the new one. writeToElement serializes the three values into a child element
 * named by the constructor's elementName and appends it to the parent, and readFromElement looks
 * up that same child to read them back.
 */
package com.install4j.config.settings;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;

import org.jdom2.Element;

@XsdComplexType
public class DigestSigningCommand extends com.install4j.dsl.annotations.ConfigSection {
    @XsdDoc("Path to the certificate file (PEM/DER) whose public key matches the signing key used by the external command.")
    private static final String CERTIFICATE_FILE_KEY = "certificateFile";
    @XsdDoc("Command line that signs a digest. ${digest} is the hex-encoded digest input; the command must write the raw signature to stdout.")
    private static final String COMMAND_LINE_KEY="commandLine";
    @XsdDoc("When true, the command runs without prompting; pass-through of stdin is suppressed. Use for unattended builds where the command never asks for a password.")
    private static final String BATCH_MODE_KEY = "batchMode";

    /**
     * Each default is also passed as the default argument to the matching write call in
     * writeToElement.
     */
    private static final String DEFAULT_CERTIFICATE_FILE = "";
    private static final String DEFAULT_COMMAND_LINE = "";
    private static final boolean DEFAULT_BATCH_MODE=false;

    private String certificateFile = DEFAULT_CERTIFICATE_FILE;
    private String commandLine = DEFAULT_COMMAND_LINE;
    private boolean batchMode = DEFAULT_BATCH_MODE;

    /**
     * Child element name shared by writeToElement and readFromElement; both must use the same
     * instance name, or getChild finds nothing when reading.
     */
    private final String elementName;

    public DigestSigningCommand(String elementName, com.install4j.dsl.annotations.ProjectFile pf) {
        super(pf);
        this.elementName = elementName;
    }

    /**
     * The flag is passed through to expandPath; the field itself keeps the value as it was set.
     */
    public String getCertificateFile(boolean expand) {
        return expandPath(certificateFile, expand);
    }

    public void setCertificateFile(String certificateFile) {
        // The event fires before the field changes, so during notification the field still holds
        // the old value.
        firePropertyChange(CERTIFICATE_FILE_KEY, this.certificateFile, certificateFile);
        this.certificateFile = certificateFile;
    }

    public String getCommandLine(boolean expand) {
        // Unlike the certificate file, the command line goes through resolvePath rather than
        // expandPath.
        return resolvePath(commandLine, expand);
    }

    public void setCommandLine(String commandLine) {
        firePropertyChange(COMMAND_LINE_KEY, this.commandLine, commandLine);
        this.commandLine = commandLine;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public void setBatchMode(boolean batchMode) {
        firePropertyChange(BATCH_MODE_KEY, this.batchMode, batchMode);
        this.batchMode = batchMode;
    }

    @Override
    public void writeToElement(Element element) {
        Element e = new Element(elementName);
        // Only the certificate file is written and read as a path; the command line and the flag
        // use plain attribute calls.
        writePathAttribute(e, CERTIFICATE_FILE_KEY, certificateFile, DEFAULT_CERTIFICATE_FILE);
        writeAttribute(e, COMMAND_LINE_KEY, commandLine, DEFAULT_COMMAND_LINE);
        writeAttribute(e, BATCH_MODE_KEY, batchMode, DEFAULT_BATCH_MODE);
        appendElement(e, element);
    }

    @Override
    public void readFromElement(Element element) {
        Element e = element.getChild(elementName);
        // With no child element, all three fields keep their current values, whether defaults or
        // values set earlier.
        if (e == null) {
            return;
        }
        certificateFile = readPath(e, CERTIFICATE_FILE_KEY, certificateFile);
        commandLine = readString(e, COMMAND_LINE_KEY, commandLine);
        batchMode = readBoolean(e, BATCH_MODE_KEY, batchMode);
    }
}
