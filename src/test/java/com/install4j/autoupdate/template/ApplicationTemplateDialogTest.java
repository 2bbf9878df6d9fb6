package com.install4j.autoupdate.template;

import com.welneria.internal.gui.GuiTestSupport;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.views.beans.BeanCatalogView;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ApplicationTemplateDialogTest {
    @BeforeAll
    static void showWindows() {
        // the program's launcher turns AWT headless unless the property is set
        System.setProperty("java.awt.headless", "false");
        GuiTestSupport.installServices();
    }

    @Test
    void theEmptyTemplateIsOfferedFirstAndChosen() throws Exception {
        ProjectContext context = new ProjectContext(ProjectConfig.createRootElement());
        CompletableFuture<List<TemplateEntry>> chosen = GuiTestSupport.start(() -> {
            ApplicationTemplateDialog dialog = new ApplicationTemplateDialog(new BeanCatalogView() {
                @Override
                public Window getDialogOwner() {
                    return null;
                }

                @Override
                public ProjectContext getFrame() {
                    return context;
                }
            });
            dialog.setVisible(true);
            return dialog.isCanceled() ? List.of() : dialog.getSelectedValues();
        });
        ApplicationTemplateDialog dialog = GuiTestSupport.waitForDialog(ApplicationTemplateDialog.class);
        GuiTestSupport.onEdt(() -> {
            assertFalse(dialog.getOkButton().isEnabled());
            dialog.getTree().setSelectionRow(0);
            dialog.getOkButton().doClick();
        });
        List<TemplateEntry> entries = GuiTestSupport.get(chosen);
        assertEquals(1, entries.size());
        assertEquals("Empty custom application", entries.get(0).getName());
        assertNull(entries.get(0).getSource());
    }
}
