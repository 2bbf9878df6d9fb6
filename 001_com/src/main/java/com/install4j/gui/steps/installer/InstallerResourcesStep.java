package com.install4j.gui.steps.installer;

import com.install4j.b.b.classpath.PathEntry;
import com.install4j.config.application.CustomCode;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;

import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Step for the custom code and resources of the installer: class files, archives, directories
 * and resource files that go onto the installer's class path.
 */
public class InstallerResourcesStep extends WizardStep {
    public static final String TITLE = "Custom Code & Resources";

    private final DefaultListModel<PathEntry> listModel = new DefaultListModel<>();
    private JList<PathEntry> list;
    private JButton addButton;
    private JButton removeButton;

    public InstallerResourcesStep(ProjectContext frame, boolean embedded) {
        super(frame, embedded);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you add the class files, archives, directories and resource files that your screens, actions and form components need.";
    }

    private CustomCode getCustomCode() {
        return getProjectConfig().getMedia().getCustomCode();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        list = new JList<>(listModel);
        addButton = new JButton("Add...");
        addButton.addActionListener(e -> addEntries());
        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeEntries());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0", "[grow][]", "[][][grow]"));
        add(new JScrollPane(list), "spany 3, grow");
        add(addButton, "growx, wrap");
        add(removeButton, "growx, wrap");
    }

    @Override
    protected boolean needsScrollPane() {
        return false;
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);
        listModel.clear();
        listModel.addAll(getCustomCode().getHandlers());
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        loadConfiguration(false);
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        CustomCode customCode = getCustomCode();
        customCode.getHandlers().clear();
        for (int i = 0; i < listModel.size(); i++) {
            customCode.getHandlers().add(listModel.get(i));
        }
        customCode.refreshLoader();
    }

    private void addEntries() {
        File projectFile = getProjectConfig().getFile();
        JFileChooser chooser = new JFileChooser(projectFile == null ? null : projectFile.getParentFile());
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) {
                PathEntry entry = createEntry(file);
                entry.setLocation(file.getAbsolutePath());
                listModel.addElement(entry);
            }
            saveConfiguration();
        }
    }

    /**
     * Directories are class roots, .class and .jar files go onto the class path, zip archives are
     * extracted and other files are resources.
     */
    private PathEntry createEntry(File file) {
        String name = file.getName().toLowerCase();
        if (file.isDirectory()) {
            return new CustomCode.DirectoryEntry(getProjectConfig());
        } else if (name.endsWith(".class") || name.endsWith(".jar")) {
            return new CustomCode.FileEntry(getProjectConfig());
        } else if (name.endsWith(".zip")) {
            return new CustomCode.ArchiveEntry(getProjectConfig());
        } else {
            return new CustomCode.ResourceEntry(getProjectConfig());
        }
    }

    private void removeEntries() {
        for (PathEntry entry : list.getSelectedValuesList()) {
            listModel.removeElement(entry);
        }
        saveConfiguration();
    }
}
