/*
 * Runs SearchPanel over an elements table holding one welcome screen with a name, a comment and a
 * validation script, and checks the text of each result. A result shows the matched field's label
 * and text, then " < " and the bean name; a match on the name shows only the bean name. A query
 * splits into words that must all occur, with case kept.
 */
package com.install4j.search;

import com.install4j.config.ProjectConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.frontend.gui.views.elements.ElementsTable;
import com.install4j.frontend.gui.views.forms.EditorContext;
import com.install4j.runtime.beans.screens.WelcomeScreen;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SearchPanelTest {
    private ScreenConfig screen;
    private SearchPanel panel;

    @BeforeAll
    static void showWindows() {
        // the program's launcher turns AWT headless unless the property is set
        System.setProperty("java.awt.headless", "false");
    }

    @BeforeEach
    void setUp() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        screen = new ScreenConfig(project, new WelcomeScreen());
        screen.setName("Greeting page");
        screen.setComment("shown first");
        screen.setValidation("return context.getBooleanVariable(\"accepted\");");
        // Only getBeanConfigs supplies data; the search is expected to work with a null editor
        // context and a null second argument.
        panel = new SearchPanel(new ElementsTable() {
            @Override
            public List<BeanConfig> getBeanConfigs() {
                return List.of(screen);
            }

            @Override
            public EditorContext getEditorContext() {
                return null;
            }
        }, null);
    }

    @Test
    void namesCommentsAndScriptsAreFoundWithTheirBean() {
        assertEquals(List.of("Greeting page"), texts(panel.search("Greeting")));
        assertEquals(List.of("Comment: shown first < Greeting page"), texts(panel.search("first")));
        assertEquals(List.of("Validation expression: return context.getBooleanVariable(\"accepted\"); < Greeting page"),
                texts(panel.search("accepted")));
    }

    @Test
    void everyWordMustMatchAndCaseCounts() {
        assertEquals(1, panel.search("shown first").size());
        assertTrue(panel.search("shown last").isEmpty());
        assertTrue(panel.search("GREETING").isEmpty());
        // A query of only a space has no words, so it yields no results rather than matching
        // everything.
        assertTrue(panel.search(" ").isEmpty());
    }

    @Test
    void aBeanMatchingByNameAndCommentIsReportedOnce() {
        // Now both the name and the comment contain Greeting, yet only the name result is
        // expected: one result per bean.
        screen.setComment("Greeting comes first");
        List<SearchResult> results = panel.search("Greeting");
        assertEquals(List.of("Greeting page"), texts(results));
    }

    private static List<String> texts(List<SearchResult> results) {
        return results.stream().map(SearchResult::toString).toList();
    }
}
