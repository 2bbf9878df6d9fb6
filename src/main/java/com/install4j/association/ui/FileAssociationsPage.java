/*
 * Shows the file associations and URL handlers of an MSIX media set in a single AssociationPanel
 * editor and writes them into an HTML summary. loadSettings hands the media set's association list
 * to the editor, and saveSettings writes the editor's list back, so the editor holds the edited
 * list between those calls. writeSummary walks the stored list and emits one table per entry
 * inside an HTML list, with different rows for the two entry kinds.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.launcher2.FileAssociation;
import com.install4j.config.launcher2.LauncherAssociation;
import com.install4j.config.launcher2.LauncherUrlHandler;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page for the file associations and URL handlers of an MSIX package.
 */
public class FileAssociationsPage extends OptionsPage {

    public static final String TITLE = "File associations";

    private static final String PAGE_ID = FileAssociationsPage.class.getName();

    /**
     * Created in createComponents with this page passed in; it is null before that.
     */
    private AssociationPanel associationsEditor;

    public FileAssociationsPage(InstallerFrame ifw) {
        super(ifw, PAGE_ID);
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "File associations and URL handlers";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        associationsEditor = new AssociationPanel(this);
    }

    @Override
    protected JPanel createPanel() {
        // Row constraints give a fixed row for the intro label, an unrelated gap, and then a
        // growing row for the editor.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]unrel[grow]"));

        panel.add(new MultilineLabel("Each entry binds a file extension or URL scheme to one of the launchers in this package."),
                "growx");
        panel.add(associationsEditor, "grow, push");

        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        associationsEditor.setElements(getLauncherSettings().getAssociations());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        getLauncherSettings().setAssociations(associationsEditor.getElements());
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        // Reads the passed configuration cast to MsixMedia. An empty list returns before anything
        // is written, so no empty <ul> appears.
        List<? extends LauncherAssociation> elements = ((MsixMedia) config).getAssociations();
        if (elements.isEmpty()) {
            return;
        }

        writer.print("<ul>\n");
        for (LauncherAssociation element : elements) {
            writer.print("<li>");
            // A pattern switch statement must be exhaustive. The compiler accepts it with no
            // default only because FileAssociation and LauncherUrlHandler cover every
            // LauncherAssociation.
            switch (element) {
                case FileAssociation f -> TableWriter.writeTable(writer, new String[][]{
                        {"Type", "File association"},
                        {"Launcher id", HtmlUtil.escape(f.getLauncherId())},
                        {"Extension", HtmlUtil.escape(f.getExtension(false))},
                        {"Description", HtmlUtil.escape(f.getDescription(false))},
                        {"MIME type", HtmlUtil.escape(f.getMimeType(false))},
                        {"Additional parameters", HtmlUtil.escape(f.getAdditionalParameters(false))},
                        {"Safe to open", TableWriter.formatBoolean(f.isOpenIsSafe())},
                        {"Custom icon", TableWriter.formatBoolean(f.isCustomizeIcon())},
                        {"Icon image files", describeIconFiles(f)}
                });
                // For a URL handler, the pattern row is read through getExtension, the same getter
                // that gives a file association its extension.
                case LauncherUrlHandler h -> TableWriter.writeTable(writer, new String[][]{
                        {"Type", "URL handler"},
                        {"Launcher id", HtmlUtil.escape(h.getLauncherId())},
                        {"URL pattern", HtmlUtil.escape(h.getExtension(false))}
                });
            }
            writer.print("</li>");
        }
        writer.print("</ul>\n");
        writer.println("<br/>");
    }

    /**
     * Example: with custom icons on and files a.png and b.ico, this yields
     * <ul><li>a.png</li><li>b.ico</li></ul> with each name escaped. If custom icons are off or the
     * list is empty, it yields "(launcher icon)".
     */
    private static String describeIconFiles(FileAssociation association) {
        List<String> iconImageFiles = association.getIconImageFiles();
        if (association.isCustomizeIcon() && !iconImageFiles.isEmpty()) {
            return iconImageFiles.stream().map(HtmlUtil::escape)
                    .collect(Collectors.joining("</li><li>", "<ul><li>", "</li></ul>"));
        }
        return "(launcher icon)";
    }

    private MsixMedia getLauncherSettings() {
        return (MsixMedia) getFrame().getMediaSet();
    }
}
