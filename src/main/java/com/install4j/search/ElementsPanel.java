/*
 * A dialog with a filter field above a list of search results. Every change to the field's
 * document calls updateSearch, which clears the list model and refills it from search. search
 * walks every top-level bean of the elements table depth-first and hands each bean, and each
 * visible readable property, to a visitor from createVisitor. The visitor adds its matches to a
 * fresh ResultSink. Subclasses supply the visitor and may place extra controls beside the filter
 * field.
 */
package com.install4j.search;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.GroupConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.application.StyleConfig;
import com.install4j.frontend.gui.tree.visit.BeanPathElement;
import com.install4j.frontend.gui.tree.visit.BeanVisitor;
import com.install4j.frontend.gui.tree.visit.PathElement;
import com.install4j.frontend.gui.views.elements.ElementsTable;

import java.awt.Window;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog that searches the beans of an elements table, with their nested beans, and lists the
 * results. The search runs again whenever the filter text changes.
 */
public abstract class ElementsPanel extends BaseDialog {
    private final ElementsTable elementsTable;
    private JTextField filterField;
    private final DefaultListModel<SearchResult> resultModel = new DefaultListModel<>();
    /**
     * The sink of the latest search. Each new search cancels it before replacing it.
     */
    private ResultSink currentSink;

    protected ElementsPanel(ElementsTable elementsTable, Window parent) {
        super(parent);
        this.elementsTable = elementsTable;
        initDialog();
    }

    /**
     * A visitor that reports the matches of the filter to the collector.
     */
    @NotNull
    protected abstract BeanVisitor createVisitor(String filter, ResultSink collector);

    public ElementsTable getElementsTable() {
        return elementsTable;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        filterField = new JTextField(30);
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        // This dereferences filterField, so it relies on setupControls having run first. All three
        // document events rerun the search, so every keystroke or paste triggers a full search.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSearch();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSearch();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSearch();
            }
        });
    }

    /**
     * Subclasses can override this to put extra controls in the three-column search panel. Calling
     * super keeps the filter field.
     */
    protected void addSearchControls(JPanel panel) {
        panel.add(filterField, "growx");
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel searchPanel = new JPanel(new MigLayout("insets 0", "[][grow][]"));
        addSearchControls(searchPanel);
        // One column that fills the width. wrap puts the search panel and the result list on
        // separate rows, and only the list row grows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(searchPanel);
        panel.add(new JScrollPane(new JList<>(resultModel)));
        return panel;
    }

    @Override
    protected boolean isOkVisible() {
        return false;
    }

    @Override
    protected int getFrameWidth() {
        return 700;
    }

    @Override
    protected int getFrameHeight() {
        return 500;
    }

    public JTextField getFilterField() {
        return filterField;
    }

    /**
     * Runs the search for the current filter text and shows its results.
     */
    protected void updateSearch() {
        // Clearing first means a blank filter leaves the list empty.
        resultModel.clear();
        resultModel.addAll(search(filterField.getText()));
    }

    /**
     * Searches all beans for the filter; an empty filter finds nothing. A search still running is
     * cancelled.
     */
    public List<SearchResult> search(String filter) {
        // Cancels the earlier sink so that a visitor still holding it can see isCancelled. This
        // method itself never checks the flag.
        if (currentSink != null) {
            currentSink.cancel();
        }
        ResultSink sink = new ResultSink();
        currentSink = sink;
        // isBlank means a whitespace-only filter also finds nothing, and createVisitor is not
        // called for it.
        if (!filter.isBlank()) {
            BeanVisitor visitor = createVisitor(filter, sink);
            // Each top-level bean starts with a new empty path.
            for (BeanConfig bean : elementsTable.getBeanConfigs()) {
                visit(bean, visitor, new ArrayDeque<>());
            }
        }
        // Copied, so the returned list is detached from the sink's own list.
        return new ArrayList<>(sink.getResults());
    }

    private void visit(BeanConfig<?> bean, BeanVisitor visitor, Deque<PathElement> path) {
        // The deque works as a stack. push adds at the head, so iterating the path runs from this
        // bean out to the top-level bean. The pop after the children restores the path for the
        // next sibling.
        path.push(new BeanPathElement(bean));
        visitor.visitBean(bean, path);
        BeanInfo beanInfo = bean.getBeanInfo();
        if (beanInfo != null) {
            for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                // Skips write-only properties, hidden properties and the "class" property, which
                // Introspector reports for every bean through getClass.
                if (propertyDescriptor.getReadMethod() != null && !propertyDescriptor.isHidden() && !"class".equals(propertyDescriptor.getName())) {
                    visitor.visitProperty(propertyDescriptor, bean, path);
                }
            }
        }
        for (BeanConfig child : getChildren(bean)) {
            visit(child, visitor, path);
        }
        path.pop();
    }

    private static List<BeanConfig> getChildren(BeanConfig<?> bean) {
        List<BeanConfig> children = new ArrayList<>();
        // A pattern switch over the bean type. Cases are tried in order, and any other bean type
        // has no children, so the recursion stops there.
        switch (bean) {
            case ApplicationConfig application -> {
                // The startup screen is visited before the other screens.
                children.add(application.getStartupScreen());
                children.addAll(application.getScreens());
            }
            case ScreenConfig screen -> {
                children.addAll(screen.getActionConfigs());
                children.addAll(screen.getChildren());
            }
            case GroupConfig<?> group -> children.addAll(group.getBeanConfigs());
            case StyleConfig style -> children.addAll(style.getChildren());
            default -> {
            }
        }
        return children;
    }
}
