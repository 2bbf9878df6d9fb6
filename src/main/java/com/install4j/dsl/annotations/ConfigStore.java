/*
 * Keeps the user-level configuration of the tool in one XML file: license settings, user directory
 * presets and a most-recent-first list of project paths. A single process-wide instance is
 * installed with setInstance or replaceInstance. The constructor picks the config and template
 * files. load then reads either the template (initial setup) or the config file under a directory
 * lock, and save writes everything back under the same lock. A corrupted config file is backed up
 * and replaced by the template in GUI mode, and stops the process otherwise. The LaunchHandler
 * methods run an id counter that each load resynchronizes.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.gui.laf.Modifiable;
import com.welneria.internal.io.DirectoryLock;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.license.LicenseSettings;
import com.welneria.internal.util.PathUtil;
import com.welneria.internal.util.ThrowingSupplier;
import com.welneria.internal.util.XmlFileUtil;
import com.welneria.internal.util.XmlPersistable;
import com.welneria.xsdgen.api.XsdFillsElement;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.AlertDialogs;
import com.install4j.b.b.settings.DirectoryPresets;
import com.install4j.runtime.util.UserDirs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;

public abstract class ConfigStore extends XmlPersistable implements Modifiable, LaunchHandler {
    private static final String CONFIG_FILE_NAME = "config.xml";
    private static final String TEMPLATE_FILE_NAME = "config_template.xml";

    public static final String CONFIG_FILE_PROPERTY = "test.configFile";

    private static final String VERSION_ATTRIBUTE = "version";

    private static final String RECENT_PROJECTS_ELEMENT = "recentProjects";
    private static final String FILE_ELEMENT = "file";
    private static final String NAME_ATTRIBUTE = "name";

    private static final int MAX_RECENT_PROJECTS = 10;

    /**
     * Shared instance. setInstance may set it only once, while replaceInstance overwrites it
     * without that check.
     */
    private static ConfigStore instance;
    private File configFile;
    private File templateFile;

    public synchronized static ConfigStore getInstance() {
        return instance;
    }

    protected static void replaceInstance(ConfigStore configStore) {
        instance = configStore;
    }

    public static void setInstance(ConfigStore configStore) {
        if (instance != null) {
            throw new RuntimeException("Config has already been set");
        }
        instance = configStore;
    }

    private boolean dirty = false;

    private LicenseSettings settings;
    private DirectoryPresets userState;
    private LinkedList<String> recentProjects;

    /**
     * getExitCode hands out idCounter and advances it. maxId is the largest numeric argument seen,
     * and syncCounter restarts the counter just above it.
     */
    private int idCounter = 1;
    private int maxId;

    /**
     * Runs initConfigFile and the create methods during construction, so overrides of
     * getApplication, getConfigDirectoryName and createSettings are called before subclass fields
     * are initialized.
     */
    protected ConfigStore() {
        initConfigFile();
        settings = createSettings();
        userState = createUserState();
        recentProjects = new LinkedList<>();
    }

    @Override
    public synchronized void prepare() {
        // Steps back one, so the following getExitCode repeats the last number. With idCounter 5,
        // getExitCode returns 5 and leaves 6; prepare sets 5 again, and the next getExitCode
        // returns 5 once more.
        idCounter--;
    }

    @Override
    public synchronized int getExitCode() {
        return idCounter++;
    }

    @Override
    public synchronized void setArgument(String argument) {
        try {
            // Non-numeric arguments are ignored, and smaller numbers never lower maxId: the
            // arguments 3, 7 and x leave maxId at 7.
            maxId = Math.max(Integer.parseInt(argument), maxId);
        } catch (NumberFormatException e) {
            // ignore
        }
    }

    public void syncCounter() {
        // With maxId 7, the next getExitCode returns 8.
        idCounter = maxId + 1;
    }

    public File getConfigFile() {
        return configFile;
    }

    public LicenseSettings getSettings() {
        return settings;
    }

    public DirectoryPresets getUserState() {
        return userState;
    }

    public List<String> getRecentProjects() {
        return recentProjects;
    }

    public void clearRecentProjects() {
        recentProjects.clear();
    }

    /**
     * Re-adding a path moves it to the front. An eleventh distinct path drops the oldest. Lists
     * read longer from the file are only trimmed one entry per add. The list is saved at once.
     */
    public void addRecentProject(String projectFile) {
        recentProjects.remove(projectFile);
        recentProjects.addFirst(projectFile);
        if (recentProjects.size() > MAX_RECENT_PROJECTS) {
            recentProjects.removeLast();
        }
        // A failed save is only printed; the reordered list stays in memory.
        try {
            save();
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void save() throws IOException, JDOMException {
        // The document is fully built before the lock is taken, so only the file write runs inside
        // the lock.
        final Element root = new Element(getRootElementName());
        final Document doc = new Document(root);
        setAttribute(root, VERSION_ATTRIBUTE, getVersion());
        writeSettings(root);
        runWithConfigLock((ThrowingSupplier<Object>) () -> {
            XmlFileUtil.writeDocument(doc, configFile);
            return null;
        });
    }

    protected abstract String getRootElementName();

    protected abstract String getVersion();

    protected abstract AbstractLauncher getApplication();

    protected abstract LicenseSettings createSettings();

    protected abstract String getConfigDirectoryName();

    protected DirectoryPresets createUserState() {
        return new DirectoryPresets();
    }

    protected void load(boolean initialSetup) throws IOException, JDOMException {
        Document doc = readDocument(initialSetup);
        readSettings(doc.getRootElement());
        syncCounter();
    }

    @NotNull
    private Document readDocument(boolean initialSetup) throws IOException, JDOMException {
        // Initial setup reads the template without locking; later loads read the config file under
        // the directory lock.
        if (initialSetup) {
            return readDocumentFile(templateFile);
        }
        return runWithConfigLock((ThrowingSupplier<Document>) () -> readDocumentFile(configFile));
    }

    private <T> T runWithConfigLock(ThrowingSupplier<T> x) throws IOException, JDOMException {
        File configDir = configFile.getParentFile();
        try {
            // In a directory that is not writable, the action runs directly without the lock.
            if (!Files.isWritable(configDir.toPath())) {
                return x.get();
            } else {
                return DirectoryLock.runLocked(configDir, "Waiting for config directory lock ...", null, x);
            }
        } catch (IOException | JDOMException e) {
            // IO and parse errors pass through unchanged; anything else thrown by the action or
            // the lock is wrapped in a RuntimeException.
            throw e;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * Returns false when the directory or its config.xml is missing, or when the file cannot be
     * read or parsed. Only on success are the settings replaced and the counter resynchronized.
     */
    protected boolean loadFromDirectory(String directoryPath) {
        File directory = PathUtil.toFile(directoryPath);
        if (!directory.exists()) {
            return false;
        }
        File configFileInDirectory = new File(directory, CONFIG_FILE_NAME);
        if (!configFileInDirectory.exists()) {
            return false;
        }
        try {
            Document doc = readDocumentFile(configFileInDirectory);
            readSettings(doc.getRootElement());
            syncCounter();
            return true;
        } catch (IOException | JDOMException e) {
            return false;
        }
    }

    @NotNull
    private Document readDocumentFile(File file) throws IOException, JDOMException {
        try {
            return XmlFileUtil.readDocument(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Files are compared by reference, so recovery applies only to the configFile field
            // itself. Any other file, including the template and files from loadFromDirectory,
            // ends in the IOException below.
            if (file == configFile) {
                if (getApplication().isGui()) {
                    AlertDialogs.showInfo(null, "Config file cannot be read",
                            "The config file " + configFile.getPath() + "\n" +
                                    "is corrupted. It will be backed up in the same directory\n" +
                                    "and a new config file will be created.",
                            0);
                    try {
                        // A failed backup copy is only printed; the corrupted file is still
                        // deleted and the template is read in its place.
                        FileUtil.copyFile(configFile, findBackupFile(configFile));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    configFile.delete();
                    return readDocumentFile(templateFile);
                } else {
                    // In non-GUI mode no recovery is attempted; the messages go to standard error
                    // and the process exits with status 1.
                    System.err.println("The config file " + configFile.getPath() + " is corrupted.");
                    System.err.println("Please start the GUI to generate a new config file.");
                    System.exit(1);
                    return null; // the program is stopped before this
                }
            } else {
                throw new IOException("Could not read config template file.");
            }
        }
    }

    private File findBackupFile(File orig) {
        File result;
        int counter = 0;
        // Tries name.backup, then name.backup.1, name.backup.2 and so on, and returns the first
        // that does not exist. With config.xml and config.xml.backup present, the result is
        // config.xml.backup.1.
        do {
            result = new File(orig.getParentFile(),
                    orig.getName() + ".backup" + (counter > 0 ? "." + counter : ""));
            counter++;
        } while (result.exists());
        return result;
    }

    @XsdFillsElement
    protected void writeSettings(Element e) {
        // Writes license settings, then user state, then recent projects; readSettings reads them
        // in the same order.
        settings.writeElement(e);
        userState.writeElement(e);
        writeRecentProjects(e);
    }

    protected void readSettings(Element e) {
        settings.readElement(e);
        userState.readElement(e);
        readRecentProjects(e);
    }

    private void initConfigFile() {
        // A path in the test.configFile system property wins outright and leaves templateFile
        // unset.
        File configDir = getApplication().getConfigDir();
        String configFileOverride = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFileOverride != null) {
            configFile = new File(configFileOverride);
        } else {
            File configDirAlt = new File(UserDirs.getConfigDir(), getConfigDirectoryName());
            // The per-user directory is created if it is missing; if that fails, the application's
            // own config directory is used instead.
            if (!configDirAlt.exists()) {
                if (!configDirAlt.mkdirs()) {
                    configDirAlt = configDir;
                }
            }
            File configFileInConfigDir = new File(configDir, CONFIG_FILE_NAME);
            // An existing, writable config.xml in the application config directory takes
            // precedence over the per-user one.
            if (configFileInConfigDir.exists() && configFileInConfigDir.canWrite()) {
                configFile = configFileInConfigDir;
            } else {
                configFile = new File(configDirAlt, CONFIG_FILE_NAME);
            }
            // The template always comes from the application config directory.
            templateFile = new File(configDir, TEMPLATE_FILE_NAME);
        }
    }

    private void writeRecentProjects(Element parent) {
        final Element recentElement = new Element(RECENT_PROJECTS_ELEMENT);
        for (String recentProject : recentProjects) {
            Element fileElement = new Element(FILE_ELEMENT);
            setAttribute(fileElement, NAME_ATTRIBUTE, recentProject);
            recentElement.addContent(fileElement);
        }
        addChildElement(recentElement, parent);
    }

    private void readRecentProjects(Element parent) {
        // Entries with a missing or blank name are skipped and file order is kept. The list is not
        // cut to MAX_RECENT_PROJECTS here.
        recentProjects.clear();
        final Element recentElement = parent.getChild(RECENT_PROJECTS_ELEMENT);
        if (recentElement != null) {
            for (Element fileElement : recentElement.getChildren(FILE_ELEMENT)) {
                final String name = fileElement.getAttributeValue(NAME_ATTRIBUTE);
                if (name != null && !name.trim().isEmpty()) {
                    recentProjects.addLast(name);
                }
            }
        }
    }
}
