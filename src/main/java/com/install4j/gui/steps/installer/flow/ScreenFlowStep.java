/*
 * A wizard step that shows the project's installer applications as a tree of screens, actions and
 * groups. Beside the tree are fields for the selected bean's enabled flag, name and condition,
 * with a property grid below them. loadConfiguration rebuilds the tree from the media config and
 * clears the selection; select fills the fields from the chosen bean and decides which buttons are
 * enabled. Edits go straight into the bean configs, and the updating flag keeps the filling of
 * fields from being written back. Adding an application or a screen changes the config and reloads
 * the whole tree, while removal edits the config and the tree node in place.
 */
package com.install4j.gui.steps.installer.flow;

import com.install4j.api.screens.Screen;
import com.install4j.autoupdate.template.ApplicationTemplateDialog;
import com.install4j.autoupdate.template.TemplateEntry;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.core.design.editor.contexts.ApplicationInfoContext;
import com.install4j.frontend.gui.views.elements.ElementsTable;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.icon.IconSettings;
import com.install4j.gui.steps.installer.editor.ScreenEditorSupport;
import com.install4j.ide.gui.views.beans.BeanCatalogView;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.screens.wizard.ScreenListBeanInfo;
import com.install4j.screens.wizard.WizardIndexScreenBeanInfo;
import com.install4j.search.SearchPanel;
import com.install4j.steps.WizardStep;
import com.jidesoft.grid.Property;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

/**
 * The "Screens & Actions" step of the installer step, where the installer applications with their
 * screens and actions are configured.
 */
public class ScreenFlowStep extends WizardStep implements BeanCatalogView {
    public static final String TITLE = "Screens & Actions";

    /**
     * A hidden root whose children are the application nodes; their user objects are
     * ApplicationConfig instances.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private JTree tree;
    private JCheckBox enabledCheckBox;
    private JTextField nameField;
    private JTextField conditionField;
    private JButton removeButton;
    private JButton addScreenButton;
    private JButton addApplicationButton;
    private JButton searchButton;
    private final JScrollPane propertiesPane = new JScrollPane();
    /**
     * The bean of the selected node, or null when nothing or a node without a bean is selected;
     * the fields and EditListener write into it.
     */
    private BeanConfig<?> selected;
    /**
     * True while select writes into the fields, so the listeners ignore those changes made by
     * code.
     */
    private boolean updating;

    public ScreenFlowStep(ProjectContext frame, boolean embedded) {
        super(frame, embedded);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you configure the screens and actions of the installer, the uninstaller and custom installer applications.";
    }

    @Override
    public String getConceptId() {
        return "install4j.concepts.screensAndActions";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        tree = new JTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // getLastSelectedPathComponent is null when the selection is cleared, and select turns
        // that into an empty, disabled form.
        tree.addTreeSelectionListener(e -> select(tree.getLastSelectedPathComponent()));
        enabledCheckBox = new JCheckBox("Enabled");
        enabledCheckBox.addActionListener(e -> {
            if (selected != null && !updating) {
                // After the flag changes, nodeChanged makes the tree redraw the selected row.
                selected.setEnabled(enabledCheckBox.isSelected());
                ((DefaultTreeModel)tree.getModel()).nodeChanged((DefaultMutableTreeNode)tree.getLastSelectedPathComponent());
                modified();
            }
        });
        nameField = new JTextField();
        nameField.getDocument().addDocumentListener(new EditListener(false));
        conditionField = new JTextField();
        conditionField.getDocument().addDocumentListener(new EditListener(true));
        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeSelected());
        addScreenButton = new JButton("Add Screen...");
        addScreenButton.addActionListener(e -> addScreen());
        addApplicationButton = new JButton("Add Application...");
        addApplicationButton.addActionListener(e -> addApplication());
        searchButton = new JButton("Search...");
        searchButton.addActionListener(e -> search());
        // Registers endEditing, so ScreenEditorSupport.reset also clears this step's selection.
        ScreenEditorSupport.addResetHandler(this::endEditing);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Three columns: the tree spans all five rows on the left, the middle column holds labels
        // and the right column the fields. The last row grows to hold the property grid.
        setLayout(new MigLayout("", "[grow,fill][][grow,fill]", "[][][][][grow]"));
        add(new JScrollPane(tree), "spany 5, grow, w 300");
        add(enabledCheckBox, "skip 1, wrap");
        add(new JLabel("Name:"), "skip 1");
        add(nameField, "wrap");
        add(new JLabel("Condition expression:"), "skip 1");
        add(conditionField, "wrap");
        // split 4 puts the four buttons in one cell that spans the two right-hand columns.
        add(addApplicationButton, "skip 1, spanx 2, split 4");
        add(addScreenButton);
        add(removeButton);
        add(searchButton, "wrap");
        add(propertiesPane, "skip 1, spanx 2, grow");
    }

    @Override
    protected boolean needsScrollPane() {
        // No outer scroll pane is needed, because the tree and the property grid have their own.
        return false;
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);
        // The tree is rebuilt from scratch, so expansion state and selection are lost on every
        // load.
        root.removeAllChildren();
        for (ApplicationConfig application : getProjectConfig().getMedia().getApplications()) {
            DefaultMutableTreeNode applicationNode = new DefaultMutableTreeNode(application);
            addNodes(applicationNode, application.getScreens());
            root.add(applicationNode);
        }
        ((DefaultTreeModel)tree.getModel()).reload();
        // Resets the form, since the old selection no longer exists in the rebuilt tree.
        select(null);
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        // Entering the step always reloads, so changes made elsewhere to the applications show up.
        loadConfiguration(false);
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        // The media config fires its change event after the superclass save.
        getProjectConfig().getMedia().fireBeanChanged();
    }

    /**
     * Recurses through screens into their actions and through groups into their members; all other
     * beans become leaves. For example, an application with one screen holding two actions gives
     * application, then screen, then two action nodes.
     */
    private void addNodes(DefaultMutableTreeNode parent, List<BeanConfig> beanConfigs) {
        for (BeanConfig beanConfig : beanConfigs) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(beanConfig);
            if (beanConfig instanceof ScreenConfig screenConfig) {
                addNodes(node, screenConfig.getActionConfigs());
            } else if (beanConfig instanceof GroupConfig<?> groupConfig) {
                addNodes(node, groupConfig.getBeanConfigs());
            }
            parent.add(node);
        }
    }

    private void select(Object node) {
        // Only a DefaultMutableTreeNode carrying a BeanConfig counts; null and any other node give
        // null.
        selected = node instanceof DefaultMutableTreeNode treeNode && treeNode.getUserObject() instanceof BeanConfig<?> beanConfig ? beanConfig : null;
        // updating is raised only around the calls that set the field values, which would
        // otherwise trigger the listeners.
        updating = true;
        enabledCheckBox.setSelected(selected != null && selected.isEnabled());
        nameField.setText(selected == null ? "" : selected.getName(false));
        conditionField.setText(selected == null ? "" : selected.getCondition(false));
        updating = false;
        enabledCheckBox.setEnabled(selected != null);
        nameField.setEnabled(selected != null);
        conditionField.setEnabled(selected != null);
        // Applications cannot be removed here; only screens, actions and groups can.
        removeButton.setEnabled(selected != null && !(selected instanceof ApplicationConfig));
        // Add Screen is enabled whenever the selection lies inside an application, even on an
        // action deep within it.
        addScreenButton.setEnabled(getApplication() != null);
        showProperties();
    }

    /**
     * The grid of the selected bean: the screen's properties from its bean info, or the executable
     * icon of an application that gets an executable.
     */
    private void showProperties() {
        // Starts empty, so beans other than screens and applications with a path get no grid.
        List<Property> properties = List.of();
        if (selected instanceof ScreenConfig) {
            // The bean info gets a supplier that looks up the application type of the current
            // selection each time it is called.
            WizardIndexScreenBeanInfo beanInfo = new WizardIndexScreenBeanInfo(() -> getApplicationType(getApplication()));
            beanInfo.initBean(selected);
            properties = beanInfo.getProperties();
        } else if (selected instanceof ApplicationConfig application && application.getOrInstantiateBean() instanceof ApplicationWithPath) {
            properties = List.of(createIconProperty(application));
        }
        // An empty property list leaves the pane blank instead of showing an empty grid.
        propertiesPane.setViewportView(properties.isEmpty() ? null : new PropertyGrid(selected, properties, getFrame(), this));
    }

    private static Property createIconProperty(ApplicationConfig application) {
        ApplicationWithPath bean = (ApplicationWithPath)application.getOrInstantiateBean();
        // getValue builds a new IconSettings from the bean and the application on every read, and
        // setValue writes each part back, so the property holds no state of its own.
        Property property = new Property(ApplicationConfig.EXECUTABLE_ICON_KEY, "The icon of the application's executable.", IconSettings.class) {
            @Override
            public Object getValue() {
                IconSettings settings = new IconSettings();
                settings.setCustomized(bean.isUseCustomIcon());
                // The bean stores icon image paths as strings; they are turned into File objects
                // for the editor.
                settings.setIconFiles(bean.getCustomIconImageFiles().stream().map(File::new).toArray(File[]::new));
                settings.setWindowsIcon(application.getCustomIcoFile(false));
                settings.setMacIcon(application.getCustomIcnsFile(false));
                return settings;
            }

            @Override
            public void setValue(Object value) {
                IconSettings settings = (IconSettings)value;
                bean.setUseCustomIcon(settings.isCustomized());
                // Paths go into a new ArrayList, because Stream.toList alone returns an
                // unmodifiable list.
                bean.setCustomIconImageFiles(new ArrayList<>(Arrays.stream(settings.getIconFiles()).map(File::getPath).toList()));
                application.setCustomIcoFile(settings.getWindowsIcon());
                application.setCustomIcnsFile(settings.getMacIcon());
            }
        };
        property.setDisplayName(ApplicationConfig.EXECUTABLE_ICON_LABEL);
        return property;
    }

    /**
     * The application of the selected bean.
     */
    private ApplicationConfig getApplication() {
        // Path index 0 is the hidden root and index 1 the application node. For example, selecting
        // an action under a screen gives the path root, application, screen, action, and path[1]
        // is the application.
        Object[] path = tree.getSelectionPath() == null ? new Object[0] : tree.getSelectionPath().getPath();
        return path.length > 1 && ((DefaultMutableTreeNode)path[1]).getUserObject() instanceof ApplicationConfig application ? application : null;
    }

    private static ApplicationType getApplicationType(ApplicationConfig application) {
        // An ID that fromId does not recognise maps to ApplicationType.ANY instead of null.
        return Objects.requireNonNullElse(ApplicationType.fromId(application.getId()), ApplicationType.ANY);
    }

    @Override
    public Window getDialogOwner() {
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Adds a custom application made from the application template chosen in the template dialog.
     */
    private void addApplication() {
        ApplicationTemplateDialog dialog = new ApplicationTemplateDialog(this);
        dialog.setVisible(true);
        // Cancelling, or confirming without a choice, adds nothing; only the first selected
        // template is used.
        if (dialog.isCanceled() || dialog.getSelectedValues().isEmpty()) {
            return;
        }
        TemplateEntry entry = dialog.getSelectedValues().get(0);
        ApplicationConfig application = new ApplicationConfig(getProjectConfig(), new CustomApplication());
        // The template source supplies the screens, and its actions go to the new startup screen.
        // A template configuration, when present, is copied in afterwards together with its name.
        if (entry.getSource() != null) {
            application.setScreens(entry.getSource().build(getProjectConfig()));
            application.getStartupScreen().setActionConfigs(entry.getSource().buildActions(getProjectConfig()));
        }
        if (entry.getConfiguration() != null) {
            application.copyFrom(entry.getConfiguration());
            application.setName(entry.getConfiguration().getName(false));
        }
        // The application is appended to the project list, listeners are notified, and the tree is
        // rebuilt to show it.
        getProjectConfig().getMedia().getApplications().add(application);
        fireSettingsChanged();
        loadConfiguration(false);
    }

    /**
     * Opens the search over the names, comments and properties of all applications and their beans.
     */
    private void search() {
        new SearchPanel(new ElementsTable() {
            @Override
            public List<BeanConfig> getBeanConfigs() {
                // The search receives a new list holding the applications, not the project's list
                // itself.
                return new ArrayList<>(getProjectConfig().getMedia().getApplications());
            }

            @Override
            public com.install4j.frontend.gui.views.forms.EditorContext getEditorContext() {
                return null;
            }
        }, getDialogOwner()).setVisible(true);
    }

    /**
     * Adds a screen chosen from the screen catalog at the end of the selected application.
     */
    private void addScreen() {
        // Add Screen is enabled only when getApplication is non-null, so application is set here.
        ApplicationConfig application = getApplication();
        ApplicationType applicationType = getApplicationType(application);
        JComponent catalog = new ScreenListBeanInfo((ApplicationInfoContext)() -> applicationType, applicationType).createListComponent();
        // Reaches the catalog's JList through its second child, a scroll pane. The selected value
        // is used as a class name below.
        JList<?> list = (JList<?>)((JScrollPane)catalog.getComponent(1)).getViewport().getView();
        // Nothing is added unless the dialog is confirmed with OK and an entry is selected.
        if (JOptionPane.showConfirmDialog(this, catalog, "Add Screen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || list.getSelectedValue() == null) {
            return;
        }
        try {
            // The chosen class is instantiated through its public no-argument constructor; any
            // reflection failure becomes an IllegalStateException.
            Screen screen = (Screen)Class.forName((String)list.getSelectedValue()).getConstructor().newInstance();
            // The new screen is appended after the application's existing screens.
            application.getScreens().add(new ScreenConfig(getProjectConfig(), screen));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        fireSettingsChanged();
        loadConfiguration(false);
    }

    /**
     * Removes the selected screen, action or group from the list that holds it.
     */
    private void removeSelected() {
        // Remove is disabled for applications and for an empty selection, so node is a bean below
        // an application and has a parent.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        Object parent = ((DefaultMutableTreeNode)node.getParent()).getUserObject();
        List<BeanConfig> siblings;
        // The parent's type decides which list holds the bean: an application's screens, a
        // screen's actions, otherwise a group's members.
        if (parent instanceof ApplicationConfig application) {
            siblings = application.getScreens();
        } else if (parent instanceof ScreenConfig screenConfig) {
            siblings = screenConfig.getActionConfigs();
        } else {
            siblings = ((GroupConfig<?>)parent).getBeanConfigs();
        }
        // The config list and the tree node are both updated here, so no reload is needed.
        siblings.remove(selected);
        ((DefaultTreeModel)tree.getModel()).removeNodeFromParent(node);
        fireSettingsChanged();
        // Resets the form, because the removed node can no longer be selected.
        select(null);
    }

    private void endEditing() {
        // Nothing happens before the step is initialized. Afterwards the selection is cleared,
        // which empties the form, and the media config releases its bean instances.
        if (isInitialized()) {
            tree.clearSelection();
            getProjectConfig().getMedia().releaseBeanInstances();
        }
    }

    /**
     * One listener class serves both text fields; condition chooses whether the condition or the
     * name is written.
     */
    private class EditListener implements DocumentListener {
        private final boolean condition;

        EditListener(boolean condition) {
            this.condition = condition;
        }

        private void changed() {
            // Changes are ignored while nothing is selected or while select is filling the fields.
            if (selected == null || updating) {
                return;
            }
            if (condition) {
                selected.setCondition(conditionField.getText());
            } else {
                // The name is written and the row redrawn; condition edits leave the tree as it
                // is.
                selected.setName(nameField.getText());
                ((DefaultTreeModel)tree.getModel()).nodeChanged((DefaultMutableTreeNode)tree.getLastSelectedPathComponent());
            }
            modified();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            // Every document event leads to the same write. A text replacement fires a remove and
            // then an insert, so changed can run twice for one edit.
            changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            changed();
        }
    }
}
