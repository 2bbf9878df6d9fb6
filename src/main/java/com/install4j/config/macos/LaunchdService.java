/*
 * Models a launchd service bundled with the macOS application, in two sealed variants: a daemon,
 * and an agent that adds arguments and a hide flag. The static create method picks the variant
 * from the XML element name and then fills it through readXml. Reading, writing and the text
 * summary are fixed in the base class. They reach subclass data only through the hooks
 * readExtraXml, writeExtraXml and addSummaryRows, while getElementName supplies the tag each
 * variant writes under.
 */
package com.install4j.config.macos;

import com.welneria.internal.util.TextUtil;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.welneria.xsdgen.api.XsdPolymorphicBase;
import com.welneria.xsdgen.api.XsdRequired;
import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jdom2.Element;

@XsdComplexType
@XsdPolymorphicBase
public abstract sealed class LaunchdService extends ConfigSection permits LaunchdService.Daemon, LaunchdService.Agent {

    @XsdDoc("Path inside the bundle to the executable that launchd should start (relative to the bundle root).")
    @XsdRequired
    private static final String EXECUTABLE_KEY = "executable";

    @XsdDoc("Reverse-DNS identifier registered with launchd; matches the Label key in the generated plist.")
    @XsdRequired
    private static final String IDENTIFIER_KEY = "identifier";

    private static final String DEFAULT_EXECUTABLE = "";
    private static final String DEFAULT_IDENTIFIER = "";

    private String executable = DEFAULT_EXECUTABLE;
    private String identifier = DEFAULT_IDENTIFIER;

    public LaunchdService(ProjectFile projectFile) {
        super(projectFile);
    }

    /**
     * Maps the element name to a variant. For example, an element named agent yields an Agent
     * filled from that element, while any other name yields an empty Optional and nothing is read.
     */
    public static Optional<LaunchdService> create(Element el, ProjectConfig config) {
        Optional<LaunchdService> result = switch (el.getName()) {
            case Daemon.DAEMON_ELEMENT -> Optional.of(new Daemon(config));
            case Agent.AGENT_ELEMENT -> Optional.of(new Agent(config));
            default -> Optional.empty();
        };
        // The element is read only once a variant exists; an empty result skips the read.
        result.ifPresent(ls -> ls.readXml(el));
        return result;
    }

    public String getExecutable(boolean resolveVariables) {
        return expandPath(executable, resolveVariables);
    }

    public void setExecutable(String executable) {
        // The change is recorded with the old value before the field is overwritten, because
        // afterwards the old value is gone.
        recordChange(EXECUTABLE_KEY, this.executable, executable);
        this.executable = executable;
    }

    public String getIdentifier(boolean resolveVariables) {
        return expandPath(identifier, resolveVariables);
    }

    public void setIdentifier(String identifier) {
        recordChange(IDENTIFIER_KEY, this.identifier, identifier);
        this.identifier = identifier;
    }

    /**
     * Final, so every variant writes identifier and then executable, followed by its own values
     * through writeExtraXml. All of these go inside one element named by getElementName before it
     * is attached to the parent.
     */
    @Override
    public final void writeXml(Element parent) {
        Element el = new Element(getElementName());
        writeString(el, IDENTIFIER_KEY, this.identifier, DEFAULT_IDENTIFIER);
        writeString(el, EXECUTABLE_KEY, this.executable, DEFAULT_EXECUTABLE);
        writeExtraXml(el);
        attachElement(el, parent);
    }

    /**
     * Final for the same reason as writeXml. Each key is read with the current field value passed
     * as the third argument, and readExtraXml runs last for the variant's own keys.
     */
    @Override
    public final void readXml(Element el) {
        this.identifier = readString(el, IDENTIFIER_KEY, this.identifier);
        this.executable = readString(el, EXECUTABLE_KEY, this.executable);
        readExtraXml(el);
    }

    @Override
    protected boolean usesLaunchdLabel() {
        return true;
    }

    /**
     * Each variant returns its element constant, which must match the name create switches on so
     * that a written service reads back as the same variant.
     */
    protected abstract String getElementName();

    @XsdFillsElement
    protected void writeExtraXml(Element el) {
    }

    protected void readExtraXml(Element el) {
    }

    /**
     * Builds the rows through the addSummaryRows hook and prints them as one table. For an agent
     * the rows run Executable, Identifier, Arguments, Hide in Dock.
     */
    public void printSummary(PrintWriter pw) {
        List<String[]> rows = new ArrayList<>();
        addSummaryRows(rows);
        TableWriter.writeTable(pw, rows);
    }

    protected void addSummaryRows(List<String[]> rows) {
        rows.add(new String[]{"Executable", TextUtil.toDisplayString(executable)});
        rows.add(new String[]{"Identifier", TextUtil.toDisplayString(identifier)});
    }

    @XsdComplexType
    public static final class Daemon extends LaunchdService {

        @XsdElementName
        @XsdDoc("Registers a launchd daemon (system-wide background service) shipped inside the bundle.")
        public static final String DAEMON_ELEMENT = "daemon";

        public Daemon(ProjectFile projectFile) {
            super(projectFile);
        }

        @Override
        protected String getElementName() {
            return DAEMON_ELEMENT;
        }
    }

    @XsdComplexType
    public static final class Agent extends LaunchdService {

        @XsdElementName
        @XsdDoc("Registers a launchd agent (per-user background service) shipped inside the bundle.")
        public static final String AGENT_ELEMENT = "agent";

        @XsdDoc("Command-line arguments passed to the agent executable; written into the launchd plist.")
        private static final String ARGUMENTS_KEY = "arguments";
        @XsdDoc("When true, the agent is hidden from the macOS Login Items UI; corresponds to LSUIElement in the bundle.")
        private static final String HIDE_KEY = "hide";

        private static final String DEFAULT_ARGUMENTS = "";
        private static final boolean DEFAULT_HIDE = false;

        private String arguments = DEFAULT_ARGUMENTS;
        private boolean hide = DEFAULT_HIDE;

        public Agent(ProjectFile projectFile) {
            super(projectFile);
        }

        public String getArguments(boolean resolveVariables) {
            return expandPath(arguments, resolveVariables);
        }

        public void setArguments(String arguments) {
            recordChange(ARGUMENTS_KEY, this.arguments, arguments);
            this.arguments = arguments;
        }

        public boolean isHide() {
            return hide;
        }

        public void setHide(boolean hide) {
            this.hide = hide;
        }

        @Override
        protected String getElementName() {
            return AGENT_ELEMENT;
        }

        @Override
        protected void writeExtraXml(Element el) {
            // Written after the base keys, inside the element the base class creates.
            writeString(el, ARGUMENTS_KEY, this.arguments, DEFAULT_ARGUMENTS);
            writeBoolean(el, HIDE_KEY, this.hide, DEFAULT_HIDE);
        }

        /**
         * Runs last in readXml, after identifier and executable have been read.
         */
        @Override
        protected void readExtraXml(Element el) {
            this.arguments = readString(el, ARGUMENTS_KEY, this.arguments);
            this.hide = readBoolean(el, HIDE_KEY, this.hide);
        }

        @Override
        protected void addSummaryRows(List<String[]> rows) {
            super.addSummaryRows(rows);
            rows.add(new String[]{"Arguments", TextUtil.toDisplayString(arguments)});
            rows.add(new String[]{"Hide in Dock", TableWriter.formatBoolean(hide)});
        }
    }
}
