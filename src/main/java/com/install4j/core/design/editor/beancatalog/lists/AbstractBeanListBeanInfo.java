/*
 * Lists the bean classes a catalog offers and shows them in a Swing list. getBeanClassNames reads
 * the manifest named by getBeanInfoPath on every call, keeps the lines that isListedBean accepts,
 * and sorts them if an order was given. createListComponent builds the list from that result,
 * using the subclass renderer and the name to preselect.
 */
package com.install4j.core.design.editor.beancatalog.lists;

import com.install4j.beancatalog.BeanPropertyRenderer;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.application.BeanType;
import com.install4j.core.design.editor.beancatalog.BeanInfoContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Catalog of the beans of one kind that can be added, read from a manifest resource that names
 * one bean class a line; blank lines and lines starting with # are skipped.
 */
public abstract class AbstractBeanListBeanInfo {
    private final BeanInfoContext context;
    private final BeanType configBeanType;
    private final ApplicationType applicationType;
    private final Comparator<String> order;
    private final String selectedName;

    /**
     * @param order the order of the listed class names, or null for the manifest's order
     * @param selectedName the class name selected first, or null
     */
    protected AbstractBeanListBeanInfo(BeanInfoContext context, BeanType configBeanType, ApplicationType applicationType,
                                       @Nullable Comparator<String> order, @Nullable String selectedName) {
        this.context = context;
        this.configBeanType = configBeanType;
        this.applicationType = applicationType;
        this.order = order;
        this.selectedName = selectedName;
    }

    protected abstract String getBeanInfoPath();

    /**
     * Name of the listed kind of bean for texts.
     */
    protected abstract String getBeanType();

    protected abstract boolean isListedBean(String name);

    @Nls
    protected abstract String getListHeader();

    protected abstract BeanPropertyRenderer createBeanList();

    public BeanInfoContext getContext() {
        return context;
    }

    public BeanType getConfigBeanType() {
        return configBeanType;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * The listed bean class names; none if the manifest is missing.
     */
    public List<String> getBeanClassNames() {
        List<String> names = new ArrayList<>();
        // A relative path is resolved against this class's package, not the subclass's, because
        // the class literal is fixed. A path starting with "/" is taken from the classpath root.
        try (InputStream in = AbstractBeanListBeanInfo.class.getResourceAsStream(getBeanInfoPath())) {
            // A missing resource gives a null stream and therefore an empty list.
            if (in != null) {
                for (String line : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList()) {
                    // Lines are read as UTF-8 and trimmed, so indented comments such as "  # x"
                    // are skipped too. Duplicate names are kept.
                    String name = line.trim();
                    if (!name.isEmpty() && !name.startsWith("#") && isListedBean(name)) {
                        names.add(name);
                    }
                }
            }
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so callers need no IOException handling.
            throw new UncheckedIOException(e);
        }
        if (order != null) {
            // List.sort is stable, so names the comparator ranks as equal keep their manifest
            // order.
            names.sort(order);
        }
        return names;
    }

    /**
     * A panel with the list header above the list of bean class names.
     */
    public JComponent createListComponent() {
        List<String> names = getBeanClassNames();
        JList<String> list = new JList<>(names.toArray(new String[0]));
        list.setCellRenderer(createBeanList());
        // A null or unlisted selectedName leaves nothing selected. Otherwise the list scrolls to
        // the selected entry.
        list.setSelectedValue(selectedName, true);
        // One growing column with wrap puts the label and the scroll pane on separate rows, and
        // only the list row grows vertically.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        // When the list is empty the header is replaced, e.g. by "No action beans are available."
        // when getBeanType returns "action".
        panel.add(new JLabel(names.isEmpty() ? "No " + getBeanType() + " beans are available." : getListHeader()));
        panel.add(new JScrollPane(list));
        return panel;
    }
}
