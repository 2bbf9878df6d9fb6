/*
 * Dialog that scans the custom code entries for theme JSON files and lists those whose dark flag
 * matches the mode given at construction. The filter from scanClasses parses each .json entry,
 * records a styled label for it in themeLabels, and keeps only the matching ones. The nested
 * renderer then shows that stored label instead of the entry's own text. onShown runs the scan
 * with a title string and returns the entry it yields.
 */
package com.install4j.laf.theme;

import com.welneria.internal.classpath.ClassFilter;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.install4j.gui.ProjectContext;
import com.install4j.customcode.entry.BaseCustomCodeDialog;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.WeakHashMap;

import javax.swing.JList;
import javax.swing.JPanel;

import org.json.JSONException;
import org.json.JSONObject;

public class IntelliJThemeChooser extends BaseCustomCodeDialog {

    private boolean darkMode;

    // Styled list label per entry: resource name followed by the theme name in gray
    private WeakHashMap<ClassEntry, String> themeLabels = new WeakHashMap<>();

    public IntelliJThemeChooser(ProjectContext context, boolean darkMode, Window window) {
        super(window, context);
        this.darkMode = darkMode;
    }

    public ClassEntry onShown() {
        return refreshEntries("Select IntelliJ Theme");
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        GuiUtil.setListCellRenderer(getList(), new ThemeListCellRenderer());
    }

    @Override
    protected String startSearch() {
        // The heading text switches with the mode fixed in the constructor.
        return darkMode ? "Dark themes found in the custom code:" : "Light themes found in the custom code:";
    }

    @Override
    protected ClassFilter scanClasses() {
        return new ClassFilter() {
            @Override
            public boolean isIncluded(ClassEntry classpathEntry) throws IOException {
                return isMatchingTheme(classpathEntry);
            }

            @Override
            public boolean isClassesOnly() {
                // isIncluded accepts only .json paths, so the filter must not be limited to class
                // files.
                return false;
            }
        };
    }

    /**
     * Any failure while reading or parsing counts as no match, including a missing name or dark
     * key. The label is stored before the dark check, so a file with the opposite flag still gets
     * a label but is excluded: with darkMode false, a file with dark true stores its label and
     * returns false.
     */
    private boolean isMatchingTheme(ClassEntry classpathEntry) {
        if (!classpathEntry.getPath().endsWith(".json")) {
            return false;
        }
        try {
            try (InputStream inputStream = classpathEntry.openStream()) {
                String content = FileUtil.readAll(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                JSONObject obj = new JSONObject(content);
                String name = obj.getString("name");
                themeLabels.put(classpathEntry, classpathEntry.getPath() + " {[" + name + "]:f:(128,128,128)}");
                return obj.getBoolean("dark") == darkMode;
            }
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    @Override
    protected void addOptionComponents(JPanel panel) {
        super.addOptionComponents(panel);
        panel.add(new MultilineLabel("You can <a href=\"" + LookAndFeelPanel.THEME_SEARCH_URL + "\">download an IntelliJ theme</a> and add the JAR " +
                "file on the \"Custom Code\" step. The contained themes will then show up in this dialog."), "growx");
    }

    private class ThemeListCellRenderer extends StyledElementRenderer {

        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof ClassEntry) {
                // Entries with no stored label fall back to their toString text.
                String label = themeLabels.getOrDefault(value, value.toString());
                // One renderer is reused for every cell, so the style ranges left by the previous
                // cell are cleared before the new styled text is applied.
                clearStyleRanges();
                StyledLabelBuilder.setStyledText(this, label);
            } else {
                super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
            }
        }
    }
}
