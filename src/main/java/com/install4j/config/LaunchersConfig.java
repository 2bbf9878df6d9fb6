/*
 * Holds the project's launchers as a list of Launcher2 items and maps them to and from a launchers
 * XML element, one launcher child per item in document order. It also resolves launcher references
 * and writes a report section.
 */
package com.install4j.config;

import com.welneria.xsdgen.api.XsdComplexType;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdElementName;
import com.install4j.gui.ProjectContext;
import com.install4j.report.ReportOptions;
import com.install4j.steps.LaunchersStep;
import com.install4j.ide.steps.launchers.LauncherListRenderer;
import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.DslScope;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.PrintWriter;

import org.jdom2.Element;

@DslScope
@XsdComplexType(inline = true)
public class LaunchersConfig extends ConfigItemList<Launcher2> {
    @XsdElementName
    /**
     * Set of launchers (executables) the installer creates on the user's machine.
     * {@doc doc/concepts/launchers.md}
     */
    @XsdDoc("Set of launchers (executables) the installer creates on the user's machine. → doc/concepts/launchers.md")
    private static final String launchersKey = "launchers";

    public LaunchersConfig(ProjectFile project) {
        super(project);
    }

    /**
     * The project's findReference handles resolution, including merged projects; the lambda looks
     * the id up in a merged project's launcher list and casts the result to Launcher2.
     */
    public Launcher2 findLauncher(String id) {
        return ((ProjectConfig) getConfig()).findReference(id, (mergedProject, ref) -> (Launcher2) mergedProject.getLaunchers().findItemById(ref));
    }

    @Override
    public void writeTo(Element parent) {
        Element launchersElement = new Element(launchersKey);
        for (Launcher2 launcher : getItems()) {
            launcher.writeTo(launchersElement);
        }

        appendElement(launchersElement, parent);
    }

    @Override
    public void readFrom(Element parent) {
        // Clearing first makes a repeated read replace the items rather than append to them;
        // without a launchers element the list stays empty.
        removeAllItems();
        Element launchersElement = parent.getChild(launchersKey);
        if (launchersElement != null) {
            // Only children named launcher are read; any other child is ignored.
            for (Element launcherElement : launchersElement.getChildren("launcher")) {
                Launcher2 launcher = new Launcher2(getConfig());
                launcher.readFrom(launcherElement);
                addItem(launcher);
            }

        }
    }

    public void printSummary(PrintWriter writer, ProjectContext ctx, ReportOptions options) {
        // The last argument is the text shown when the list is empty.
        printItemList(writer, ctx, options, LaunchersStep.class, new LauncherListRenderer(null), "no launchers defined");
    }
}
