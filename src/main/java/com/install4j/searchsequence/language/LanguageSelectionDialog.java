/*
 * Shows a pickable list of languages taken from the language registry. The model starts with every
 * registry language, and filterAvailable later rebuilds it without languages already in use. It is
 * used with an empty selection not allowed, and its list is drawn with LanguageListCellRenderer.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.ListSelectionDialog;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.gui.ProjectContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;

public class LanguageSelectionDialog extends ListSelectionDialog<LanguageRegistry.Language> {

    private static final int DIALOG_WIDTH = 300;
    private static final int DIALOG_HEIGHT = 400;
    private static final String DIALOG_TITLE = "Select Language";

    public LanguageSelectionDialog(ProjectContext frame) {
        super(frame.getFrame(), null, DIALOG_TITLE, null, DIALOG_WIDTH, DIALOG_HEIGHT);

        // Initial fill with the full registry; callers narrow it later through filterAvailable
        // before showing the dialog.
        setLanguages(Arrays.asList(LanguageRegistry.getInstance().getLanguages()));
    }

    @Override
    protected int getSelectionMode() {
        return 2;
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        GuiUtil.setListCellRenderer(getList(), new LanguageListCellRenderer());
    }

    /**
     * Clears the model first, so every call replaces the list instead of appending, and keeps the
     * order of the given list.
     */
    private void setLanguages(List<LanguageRegistry.Language> languages) {
        DefaultListModel model = getListModel();
        model.removeAllElements();
        for (LanguageRegistry.Language language : languages) {
            model.addElement(language);
        }
    }

    @Override
    protected boolean isEmptySelectionAllowed() {
        return false;
    }


    /**
     * Starts from the full registry each time, not from the current model, so a language dropped
     * from languageList shows up again on the next call. For example, registry {A, B, C} with
     * languageList {B} leaves the model as {A, C}. Matching uses the list's contains, that is,
     * equals on the Language objects.
     */
    void filterAvailable(List<LanguageRegistry.Language> languageList) {
        LanguageRegistry.Language[] languages = LanguageRegistry.getInstance().getLanguages();
        List<LanguageRegistry.Language> list = new ArrayList<>(languages.length);
        for (LanguageRegistry.Language language : languages) {
            if (!languageList.contains(language)) {
                list.add(language);
            }
        }
        setLanguages(list);
    }
}
