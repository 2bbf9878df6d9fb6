/*
 * Loads and saves a project as an XML document and brings files written by older releases up to
 * date. load checks the root's version and transform sequence and applies each missing numbered
 * transform in turn: an XSLT stylesheet, a regex replacements file and a subclass hook. It then
 * reads directory state and hands the root to the subclass through readContent. createFile writes
 * the root attributes, state and content to a new file. The LaunchHandler methods run a sequence
 * counter that each content read resets above the largest numeric argument.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.XmlFormats;
import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.welneria.xsdgen.api.XsdRoot;
import com.install4j.b.b.settings.DirectoryPresets;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.transform.JDOMResult;
import org.jdom2.transform.JDOMSource;

@XsdRoot(elementName = "base", schemaFile = "base.xsd", mergeOnly = true)
@XsdComplexType
public abstract class ProjectFile extends ConfigSection implements LaunchHandler {

    @XsdDoc(value = "project file format version. Written by the IDE; used to apply XSLT migrations when an older project is opened with a newer install4j.")
    private static final String VERSION_ATTRIBUTE = "version";
    @XsdDoc(value = "Internal counter that tracks which migration transforms have already been applied to this file. Managed by install4j; don't edit manually.")
    private static final String TRANSFORM_SEQUENCE_ATTRIBUTE = "transformSequenceNumber";

    private final static String TRANSFORMS_DIR = "transforms";
    private final static String TRANSFORM_PREFIX = "transform_";
    private final static String XSL_SUFFIX = ".xsl";
    private final static String REPLACEMENTS_SUFFIX = ".replacements";

    private File file;
    private boolean templateMode;
    private String fileVersion;
    private int sequenceNumber;
    private DirectoryPresets state;

    private boolean migrated;

    /**
     * getExitCode hands out sequenceCounter and advances it; prepare steps back one so the next
     * call repeats the number. maxSequence is the largest numeric argument given to setArgument,
     * with non-numbers ignored, and syncSequence restarts the counter at maxSequence plus one.
     */
    private int sequenceCounter = 1;
    private int maxSequence;

    protected ProjectFile() {
        super(null);
        state = createState();
    }

    @Override
    public synchronized void prepare() {
        sequenceCounter--;
    }

    @Override
    public synchronized int getExitCode() {
        return sequenceCounter++;
    }

    @Override
    public synchronized void setArgument(String s) {
        try {
            maxSequence = Math.max(Integer.parseInt(s), maxSequence);
        } catch (NumberFormatException e) {
            // ignore
        }
    }

    public void syncSequence() {
        this.sequenceCounter = maxSequence + 1;
    }

    protected DirectoryPresets createState() {
        return new DirectoryPresets();
    }

    public File getFile() {
        return file;
    }

    public String getFilePath() {
        if (getFile() != null) {
            return getFile().getPath();
        } else {
            return null;
        }
    }

    public boolean isMigrated() {
        return migrated;
    }

    public boolean isTemplateMode() {
        return templateMode;
    }

    /**
     * Whether the file may be written: a project that has no file yet, or whose file is writable.
     */
    public boolean isEditable() {
        return file == null || file.canWrite();
    }

    public abstract VariableResolver getProjectOptions();

    public VariableResolver getVariableResolver() {
        return getProjectOptions();
    }

    public DirectoryPresets getState() {
        return state;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void addChangeListener(PropertyChangeListener l) {
        addPropertyChangeListener(l);
    }

    public void removeChangeListener(PropertyChangeListener l) {
        removePropertyChangeListener(l);
    }

    public File resolveFile(File relPath) {
        // A relative directory path is taken against the project file's directory; in template
        // mode or without a file, relPath is returned as is. Example: with project file /p/app.xml
        // and directory path src, relPath goes to resolveRelative with /p/src. An empty directory
        // path with a file yields /p itself, since new File(parent, "") gives the parent.
        String directoryPath = getDirectoryPath();
        if (!new File(directoryPath).isAbsolute()) {
            if (isTemplateMode() || getFile() == null) {
                return relPath;
            } else {
                directoryPath = new File(getFile().getParent(), directoryPath).toString();
            }
        }
        if (directoryPath.trim().isEmpty()) {
            return relPath;
        } else {
            return FileUtil.resolveRelative(relPath, new File(directoryPath));
        }
    }

    public void copyFrom(ProjectFile otherProjectFile) {
        // Only the file and the content are taken over. The other project's content is written
        // into a temporary element and read back through readContent, while state, version,
        // template flag and migrated flag stay as they were.
        this.file = otherProjectFile.file;
        final Element tmp = new Element("temp");
        otherProjectFile.writeContent(tmp);
        finishLoad(tmp);
    }

    protected abstract String getVersionString();

    protected abstract int getTransformSequence();

    public void createFile(File file) throws IOException, JDOMException {
        // setFile also leaves template mode. The root carries the current version and transform
        // sequence, followed by state and then content.
        setFile(file);
        final Element element = createRootElement();
        writeState(element);
        writeContent(element);
        Document doc = new Document(element);
        saveDocument(doc);
        this.fileVersion = getVersionString();
        this.templateMode = false;
        this.migrated = false;
    }

    public void setFile(File file) {
        this.file = file;
        templateMode = false;
    }

    @XsdFillsElement
    protected void writeState(Element project) {
        state.writeElement(project);
    }

    protected abstract void readContent(Element element);

    @XsdFillsElement
    protected abstract void writeContent(Element element);

    protected abstract File getBaseDirectory();

    protected abstract String getDirectoryPath();

    protected abstract String getRootElementName();

    @XsdFillsElement
    private Element createRootElement() {
        final Element element = new Element(getRootElementName());
        setAttribute(element, VERSION_ATTRIBUTE, getVersionString());
        setIntAttribute(element, TRANSFORM_SEQUENCE_ATTRIBUTE, getTransformSequence());
        return element;
    }

    protected void load(File file, boolean templateMode) throws IOException, JDOMException {
        // The file and template flag are set before the checks, so they stay changed even when
        // loading fails.
        this.file = file;
        this.templateMode = templateMode;
        if (!file.exists()) {
            throw new IOException("File does not exist: " + file);
        }
        if (!file.canRead()) {
            throw new IOException("File cannot be read " + file);
        }
        Document document = readDocument();
        final Element documentElement = document.getRootElement();
        fileVersion = documentElement.getAttributeValue(VERSION_ATTRIBUTE);
        // A missing version attribute counts as the current version.
        if (fileVersion == null) {
            fileVersion = getVersionString();
        }
        // A missing sequence attribute counts as the latest sequence, so such a file is not
        // migrated.
        if (documentElement.getAttributeValue(TRANSFORM_SEQUENCE_ATTRIBUTE) == null) {
            sequenceNumber = getTransformSequence();
        } else {
            sequenceNumber = readIntAttribute(documentElement, TRANSFORM_SEQUENCE_ATTRIBUTE, 0);
        }
        if (!templateMode) {
            // Template files skip this check entirely. A file sequence above the latest is
            // rejected. Below it, every step in between runs: with file sequence 3 and latest 5,
            // transforms 4 and 5 each apply transform_N.xsl, then transform_N.replacements, then
            // applyTransform, and steps whose files do not exist are skipped.
            int latestTransform = getTransformSequence();
            if (sequenceNumber > latestTransform) {
                throw new IOException("The config file is incompatible with this version.");
            }
            if (sequenceNumber < latestTransform) {
                migrated = true;
                // Apply the transformations
                for (int i = sequenceNumber + 1; i <= latestTransform; i++) {
                    try {
                        document = applyXslt(document, findTransform(i, XSL_SUFFIX));
                        applyReplacements(document, findTransform(i, REPLACEMENTS_SUFFIX));
                        applyTransform(document, i);
                    } catch (TransformerException e) {
                        // Only the message of a transformer failure is kept in the IOException.
                        throw new IOException(e.getMessage());
                    }
                }
            }
        }
        // postLoad runs only for a non-template file that needed no migration and whose version
        // attribute equals the current version string.
        if (!templateMode && !migrated && getVersionString().equals(fileVersion)) {
            postLoad(document);
        }
        // The root is read again because applyXslt may have replaced the document; state is read
        // before content.
        final Element documentElement1 = document.getRootElement();
        state.readElement(documentElement1);
        finishLoad(documentElement1);
    }

    protected void postLoad(Document document) throws IOException {
    }

    private void finishLoad(Element documentElement) {
        readContent(documentElement);
        syncSequence();
    }

    protected void applyTransform(Document document, int transform) {
        //No default implementation
    }

    private File findTransform(int i, String suffix) {
        // Sequence 0 has no transform. Otherwise the file is looked up under transforms in the
        // base directory, for example transform_4.xsl, and null means that step is skipped.
        if (i == 0) {
            return null;
        }
        File transformDir = new File(getBaseDirectory(), TRANSFORMS_DIR);
        final File transformFile = new File(transformDir, TRANSFORM_PREFIX + i + suffix);
        if (transformFile.exists()) {
            return transformFile;
        }
        return null;
    }

    protected void saveDocument(Document doc) throws IOException, JDOMException {
        Format format = XmlFormats.createFormat();
        // Whitespace-only text is trimmed on output, and the project file is overwritten in place.
        format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            XMLOutputter xmlo = new XMLOutputter(format);
            xmlo.output(doc, outputStream);
        }
    }

    protected Document readDocument() throws IOException, JDOMException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
            SAXBuilder builder = new SAXBuilder();
            // The parser is set not to load external entities or an external DTD.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(inputStream);
        }
    }

    public Document applyXslt(Document document, File xslFile) throws TransformerException, IOException, JDOMException {
        if (xslFile == null) {
            return document;
        }
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // Extension functions are turned on for the migration stylesheets.
        tFactory.setFeature("jdk.xml.enableExtensionFunctions", true);
        Transformer transformer = tFactory.newTransformer(new StreamSource(xslFile));
        final JDOMResult result = new JDOMResult();
        // The result is a new document; callers must use the return value, as load does.
        transformer.transform(new JDOMSource(document), result);
        return result.getDocument();
    }

    private void applyReplacements(Document document, File replacementsFile) throws FileNotFoundException {
        if (replacementsFile == null) {
            return;
        }
        final LinkedHashMap<Matcher, String> replacements = readReplacements(replacementsFile);
        applyReplacementsTo(document.getRootElement(), replacements);
    }

    private LinkedHashMap<Matcher, String> readReplacements(File replacementsFile) throws FileNotFoundException {
        final LinkedHashMap<Matcher, String> replacements = new LinkedHashMap<>();
        try (Scanner scanner = new Scanner(replacementsFile)) {
            // Each line is find=replacement, split at the first equals sign not preceded by a
            // backslash. The line a\=b=c gives the regex a\=b, which matches a=b, and the
            // replacement c. Lines without such a sign are skipped.
            final Pattern pattern = Pattern.compile("(.*?)(?<!\\\\)=(.*)");
            while (scanner.hasNextLine()) {
                if (scanner.findInLine(pattern) != null) {
                    MatchResult result = scanner.match();
                    String findPattern = result.group(1);
                    String replacement = result.group(2);
                    // Matchers are keyed by identity and kept in file order, so repeated patterns
                    // all apply. The replacement uses replaceAll syntax, where $1 refers to a
                    // group.
                    replacements.put(Pattern.compile(findPattern).matcher(""), replacement);
                }
                // findInLine looks only at the current line, so the rest of that line is skipped
                // before the next match.
                if (scanner.hasNextLine()) {
                    scanner.nextLine();
                }
            }
        }
        return replacements;
    }

    private void applyReplacementsTo(Element element, LinkedHashMap<Matcher, String> replacements) {
        // Every attribute at every level is rewritten, but text is replaced only in elements
        // without child elements; text mixed among children stays untouched.
        for (Attribute attr : element.getAttributes()) {
            attr.setValue(replaceText(attr.getValue(), replacements));
        }
        final List children = element.getChildren();
        if (!children.isEmpty()) {
            for (Object o : children) {
                final Element child = (Element) o;
                applyReplacementsTo(child, replacements);
            }
        } else {
            element.setText(replaceText(element.getText(), replacements));
        }
    }

    private String replaceText(String text, LinkedHashMap<Matcher, String> replacements) {
        // Null and empty text is returned as is. Each pattern then runs on the result of the
        // previous one, in file order.
        if (text == null || text.isEmpty()) {
            return text;
        }
        for (Map.Entry<Matcher, String> entry : replacements.entrySet()) {
            text = entry.getKey().reset(text).replaceAll(entry.getValue());
        }
        return text;
    }
}
