/*
 * Searches configuration beans for those whose element name, comment, property value or script
 * text matches the user's filter, and reports each hit as a SearchResult. The match-type box, the
 * case-sensitivity checkbox and the target selector are read in createVisitor, which compiles the
 * filter into matchers once and returns a visitor that applies them to every bean and property it
 * is handed. Each result path begins with the element that matched and is followed by the bean's
 * location path. Changing any of the three controls reruns the search through updateSearch.
 */
package com.install4j.search;

import com.welneria.internal.gui.CheckListComboBox;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.util.MatchOptions;
import com.welneria.internal.util.TextSearch;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.BeanConfig.ScriptCollector;
import com.install4j.frontend.gui.tree.visit.BeanVisitor;
import com.install4j.frontend.gui.tree.visit.CommentPathElement;
import com.install4j.frontend.gui.tree.visit.PathElement;
import com.install4j.frontend.gui.tree.visit.PropertyPathElement;
import com.install4j.frontend.gui.views.elements.ElementsTable;
import com.install4j.frontend.gui.views.forms.EditorContext;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchPanel extends ElementsPanel {
    private ValueComboBox<MatchOptions.MatchType> searchMode;
    private JCheckBox caseSensitiveBox;

    private TargetSelector targetSelector;

    public SearchPanel(ElementsTable elementsTable, Window parent) {
        super(elementsTable, parent);
    }

    @Nls
    @Override
    protected String getTitleText() {
        return "Search Names, Comments And Properties";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        searchMode = new ValueComboBox<MatchOptions.MatchType>(MatchOptions.MatchType.values());
        searchMode.setSelectedValue(MatchOptions.MatchType.CONTAINS);

        // Case sensitivity starts switched on and every target starts selected, so a fresh panel
        // searches all places with exact case.
        caseSensitiveBox = new JCheckBox(Messages.get("case.sensitive.checkbox"), true);

        targetSelector = new TargetSelector();
        targetSelector.setSelectedItems(Arrays.asList(SearchTarget.values()));
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        // One listener serves both the mode box and the checkbox; the target selector reruns the
        // search through its own selectionChanged instead.
        ActionListener l = e -> updateSearch();
        searchMode.addSelectionListener(l);
        caseSensitiveBox.addActionListener(l);
    }

    @Override
    protected void addSearchControls(JPanel panel) {
        // The constraint strings go to the panel's layout: the mode box opens a split row shared
        // with the superclass controls and the checkbox, and the target selector starts a new row
        // with a minimum width of 200.
        panel.add(searchMode, "split");
        super.addSearchControls(panel);
        panel.add(caseSensitiveBox);

        panel.add(new JLabel("Search in:"), "newline, split");
        panel.add(targetSelector, "wmin 200");
    }

    @NotNull
    @Override
    protected BeanVisitor createVisitor(String filter, ResultSink collector) {
        // The matchers are built once from the current filter, match type and case flag and then
        // shared by every bean, property and script check, so changing an option only takes effect
        // through a new visitor.
        Matcher[] matchers = TextSearch.createMatchers(filter, new MatchOptions().withMatchType(searchMode.getSelectedValue()).withCaseSensitive(caseSensitiveBox.isSelected()), false, true, false);
        // The selected targets are read here once, so later selection changes reach the search
        // only through a new visitor.
        List<SearchTarget> targets = targetSelector.getSelectedItems();
        return new BeanVisitor() {
            @Override
            public void visitBean(BeanConfig bean, Deque<PathElement> path) {
                // Checked again at every bean and property, so no more results are added once the
                // sink reports cancellation.
                if (collector.isCancelled()) {
                    return;
                }

                // Only the first selected target that matches counts, so a bean yields at most one
                // result here. Example: with Element names and Comments both selected and both
                // matching, NAME wins and the path holds only the bean path; if only the comment
                // matches, a CommentPathElement is put in front.
                SearchTarget matchingTarget = findMatchingTarget(bean, targets);
                if (matchingTarget != null) {
                    ArrayList<PathElement> resultPath = new ArrayList<>();
                    matchingTarget.addResults(bean, resultPath);
                    // The matched detail comes first and the location path follows in the deque's
                    // iteration order.
                    resultPath.addAll(path);
                    collector.addResult(new SearchResult(resultPath));
                }

                // scripts of the bean are searched together with its properties
                if (targets.contains(SearchTarget.PROPERTY)) {
                    bean.collectScripts(new ScriptCollector() {
                        @Override
                        public boolean addEntry(String name, String label, String script) {
                            // A matching script is reported like a property, under the name and
                            // label the bean passes for it, and the match flag is returned to the
                            // collector.
                            boolean matches = TextSearch.matches(script, matchers);
                            if (matches) {
                                addPropertyResult(name, label, script, path);
                            }
                            return matches;
                        }

                        @Override
                        public EditorContext getEditorContext() {
                            // Hands the script collector the editor context of this panel's
                            // elements table.
                            return SearchPanel.this.getElementsTable().getEditorContext();
                        }
                    });
                }
            }

            @Nullable
            private SearchTarget findMatchingTarget(BeanConfig bean, List<SearchTarget> targets) {
                SearchTarget matchingTarget = null;
                for (SearchTarget target : targets) {
                    if (target.matches(bean, matchers)) {
                        matchingTarget = target;
                        break;
                    }
                }
                return matchingTarget;
            }

            @Override
            public void visitProperty(PropertyDescriptor propertyDescriptor, BeanConfig bean, Deque<PathElement> path) {
                if (collector.isCancelled()) {
                    return;
                }

                // Only PROPERTY overrides matchesProperty, so property results appear only while
                // Properties is selected.
                SearchTarget matchingTarget = findMatchingPropertyTarget(propertyDescriptor, bean, targets);
                if (matchingTarget != null) {
                    // The value is formatted again for the result; a null value adds nothing.
                    String value = bean.formatPropertyValue(propertyDescriptor);
                    if (value != null) {
                        addPropertyResult(propertyDescriptor.getName(), propertyDescriptor.getDisplayName(), value, path);
                    }
                }
            }

            private SearchTarget findMatchingPropertyTarget(PropertyDescriptor propertyDescriptor, BeanConfig bean, List<SearchTarget> targets) {
                SearchTarget matchingTarget = null;
                for (SearchTarget target : targets) {
                    if (target.matchesProperty(propertyDescriptor, bean, matchers)) {
                        matchingTarget = target;
                        break;
                    }
                }
                return matchingTarget;
            }

            // Shared by property and script hits: a PropertyPathElement holding the name, display
            // name and value, followed by the bean's path.
            void addPropertyResult(String propertyName, String displayName, @NotNull String propertyValue, Deque<PathElement> path) {
                ArrayList<PathElement> resultPath = new ArrayList<>();
                resultPath.add(new PropertyPathElement(propertyName, displayName, propertyValue));
                resultPath.addAll(path);
                collector.addResult(new SearchResult(resultPath));
            }
        };
    }

    /**
     * A check-list combo over all SearchTarget constants; its text joins the chosen labels, for
     * example "Element names, Comments", or shows "(none selected)", in which case the visitor
     * finds nothing.
     */
    private class TargetSelector extends CheckListComboBox<SearchTarget> {
        public TargetSelector() {
            super();
            setItems(Arrays.asList(SearchTarget.values()));
        }

        @Override
        protected String getDisplayText(List<SearchTarget> elements) {
            if (elements.isEmpty()) {
                return "(none selected)";
            }
            return elements.stream().map(SearchTarget::toString).collect(Collectors.joining(", "));
        }

        @Override
        protected SearchTarget convertItem(Object item) {
            return (SearchTarget) item;
        }

        @Override
        protected void selectionChanged() {
            // invokeLater runs the new search on the event queue after the current event has been
            // handled.
            EventQueue.invokeLater(SearchPanel.this::updateSearch);
        }
    }

    /**
     * Each constant overrides only the checks it supports; the base methods return false and add
     * nothing, so NAME and PROPERTY contribute no extra path element and toString supplies the
     * label shown in the selector.
     */
    enum SearchTarget {
        NAME("Element names") {
            @Override
            public boolean matches(BeanConfig<?> bean, Matcher[] matchers) {
                // A bean matches on its element name or, failing that, on the name returned by
                // getName(false).
                return matchesKey(bean, matchers) || matchesValue(bean, matchers);
            }

            private boolean matchesKey(BeanConfig bean, Matcher[] matchers) {
                return TextSearch.matches(bean.getElementName(), matchers);
            }

            private boolean matchesValue(BeanConfig bean, Matcher[] matchers) {
                String valueLabel = bean.getName(false);
                // A blank name is skipped and never handed to the matchers.
                return !valueLabel.isBlank() && TextSearch.matches(valueLabel, matchers);
            }
        },
        COMMENT("Comments") {
            @Override
            public boolean matches(BeanConfig<?> bean, Matcher[] matchers) {
                String comment = bean.getComment();
                // Blank comments never match, whatever the filter.
                return !comment.isBlank() && TextSearch.matches(comment, matchers);
            }

            @Override
            public void addResults(BeanConfig<?> bean, ArrayList<PathElement> resultPath) {
                resultPath.add(new CommentPathElement(bean.getComment()));
            }
        },
        PROPERTY("Properties") {
            @Override
            public boolean matchesProperty(PropertyDescriptor pd, BeanConfig<?> bean, Matcher[] matchers) {
                String value = bean.formatPropertyValue(pd);
                // A null formatted value counts as no match.
                if (value != null && TextSearch.matches(value, matchers)) {
                    return true;
                }
                return false;
            }
        };

        private final String text;

        SearchTarget(String text) {
            this.text = text;
        }

        public boolean matches(BeanConfig<?> bean, Matcher[] matchers) {
            return false;
        }

        public boolean matchesProperty(PropertyDescriptor pd, BeanConfig<?> bean, Matcher[] matchers) {
            return false;
        }

        public void addResults(BeanConfig<?> bean, ArrayList<PathElement> resultPath) {

        }

        @Override
        public String toString() {
            return text;
        }
    }
}
