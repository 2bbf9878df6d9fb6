/*
 * Read-only table of service launchers for the services page. Each row renders a ServiceEntry with
 * its launcher icon and name, greyed out with a "not installed" note when disabled. Selecting a
 * row opens a ServiceEditor bound to this panel. Modifications are passed on to the owning
 * ServicesPage, which flags the frame as modified. commitEdit lets the page close an open cell
 * edit before it validates or saves.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.SvgIcon;
import com.welneria.internal.gui.StyledLabelUtil;
import com.welneria.internal.gui.renderers.StyledTableCellRenderer;
import com.welneria.internal.gui.selector.table.ElementEditorPanel;
import com.welneria.internal.gui.selector.table.ReadOnlyListEditor;
import com.install4j.ide.steps.launchers.LauncherListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ServiceListPanel extends ReadOnlyListEditor<ServiceEntry> {

    /**
     * Owning page; it receives modification notices and is exposed to the editor through getPage.
     */
    private final ServicesPage page;

    public ServiceListPanel(ServicesPage page) {
        super(page);
        this.page = page;
    }

    public ServicesPage getPage() {
        return page;
    }

    @Override
    protected TableCellRenderer createButtonPanel() {
        return new ServiceCellRenderer();
    }

    @Override
    protected ElementEditorPanel<ServiceEntry> createElementEditor(ServiceEntry element) {
        // The editor is built from this panel, from which it can reach the page through getPage.
        return new ServiceEditor(this);
    }

    @Override
    public void modified() {
        // Every edit is forwarded so the whole frame knows it has unsaved changes.
        page.markModified();
    }

    /**
     * Ends an edit in progress in the table. The service editor writes each change to its entry at
     * once, so nothing else is pending.
     */
    void commitEdit() {
        JTable table = getTable();
        // Stops editing only while a cell editor is active, since the table has no cell editor to
        // stop otherwise.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private static class ServiceCellRenderer extends StyledTableCellRenderer {

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
            if (value instanceof ServiceEntry service) {
                // The icon comes from the service's launcher, so a row looks like the same
                // launcher in the launcher list.
                SvgIcon launcherIcon = LauncherListRenderer.getLauncherIcon(service.getProject(), false);
                // Enabled rows use the selection-aware icon; disabled rows always show the
                // disabled variant, whether selected or not.
                setIcon(service.isEnabled() ? launcherIcon.getSelectionIcon(isSelected, table) : launcherIcon.getDisabledIcon());
                // Escaped so that characters in a launcher name are not read as styled-label
                // markup.
                String text = StyledLabelUtil.escape(service.getProject().getName(false));
                if (service.isEnabled()) {
                    StyledLabelBuilder.setStyledText(this, text);
                } else {
                    // Adds a grey "[not installed]" suffix using the styled-label syntax for a
                    // foreground colour of RGB 128,128,128.
                    StyledLabelBuilder.setStyledText(this, text + " {[not installed]:f:(128,128,128)}");
                }
            }
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension preferredSize = super.getPreferredSize();
            // Four extra pixels of row height give the icon and text some vertical space.
            preferredSize.height += 4;
            return preferredSize;
        }

    }

}
