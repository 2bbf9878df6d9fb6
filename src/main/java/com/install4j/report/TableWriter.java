/*
 * Emits the HTML fragments of the project summary to a PrintWriter through static helpers that
 * callers pair up. startContent and endContent wrap the table, startSection and endSection or
 * startRow and endRow open and close one of its rows, and writeTable, writeList and writeTree fill
 * a row's cell. Icons are embedded inline as PNG data URLs, and list renderers and tree models
 * supply the same text the GUI shows. Titles, names and list items are escaped here; table cells
 * and label HTML are not.
 */
package com.install4j.report;

import com.welneria.internal.gui.model.NameValueItem;
import com.welneria.internal.text.HtmlUtil;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * Writes the HTML of the project summary. A summary consists of a header per step, a content
 * table with one row per section, and tables of name and value rows inside the sections.
 * Values are written as given, so callers escape text that is not HTML.
 */
public class TableWriter {
    /**
     * Placeholder for empty lists and unmet conditions, returned as literal text without escaping.
     */
    private static final String NONE = "(none)";

    /**
     * The title is escaped, unlike table cells.
     */
    public static void writeHeader(PrintWriter pw, String title) {
        pw.println("<h2>" + HtmlUtil.escape(title) + "</h2>");
    }

    public static void writeFooter(PrintWriter pw) {
        pw.println("<hr/>");
    }

    public static void startContent(PrintWriter pw) {
        pw.println("<table class=\"content\">");
    }

    public static void endContent(PrintWriter pw) {
        pw.println("</table>");
    }

    /**
     * A row of the content table; the title and icon may be null.
     */
    public static void startSection(PrintWriter pw, String title, Icon icon) {
        // The cell is left open for the section's content until endSection closes it.
        pw.print("<tr><td>");
        if (title != null || icon != null) {
            pw.print("<h3>");
            writeIcon(pw, icon);
            // A null title leaves only the icon in the heading.
            pw.println((title == null ? "" : HtmlUtil.escape(title)) + "</h3>");
        }
    }

    public static void endSection(PrintWriter pw) {
        pw.println("</td></tr>");
    }

    /**
     * A row of the content table for one item, with text added after its name.
     */
    public static void startRow(PrintWriter pw, String name, Icon icon, String addText) {
        // The cell stays open after the line break so the item's details follow; endRow closes it.
        pw.print("<tr><td class=\"item\">");
        writeIcon(pw, icon);
        if (name != null) {
            pw.print("<b>" + HtmlUtil.escape(name) + "</b>");
        }
        if (addText != null) {
            // addText is written unescaped, so it may carry markup.
            pw.print(addText);
        }
        pw.println("<br/>");
    }

    public static void startRow(PrintWriter pw, String name, Icon icon) {
        startRow(pw, name, icon, null);
    }

    public static void endRow(PrintWriter pw) {
        pw.println("</td></tr>");
    }

    /**
     * The first cell of each row gets the name class; cells are written unescaped, null cells stay
     * empty, and a row may have any number of value cells.
     */
    public static void writeTable(PrintWriter pw, String[][] rows) {
        pw.println("<table class=\"values\">");
        for (String[] row : rows) {
            pw.print("<tr><td class=\"name\">" + row[0] + "</td>");
            for (int i = 1; i < row.length; i++) {
                pw.print("<td>" + (row[i] == null ? "" : row[i]) + "</td>");
            }
            pw.println("</tr>");
        }
        pw.println("</table>");
    }

    public static void writeTable(PrintWriter pw, List<String[]> rows) {
        writeTable(pw, rows.toArray(new String[0][]));
    }

    /**
     * One row per item: its name (with its value for a name and value item) and the lines the
     * function gives for it, or the empty text if there are no items.
     */
    public static <T> void writeTable(PrintWriter pw, List<T> items, String emptyText, Function<? super T, List<String>> lines) {
        if (items.isEmpty()) {
            // The empty text is shown in parentheses, e.g. "files" becomes "(files)".
            pw.println("<p>(" + HtmlUtil.escape(emptyText) + ")</p>");
            return;
        }
        List<String[]> rows = new ArrayList<>();
        for (T item : items) {
            // Each line is escaped before the lines are joined, so the only markup in the cell is
            // the break between them.
            List<String> escaped = lines.apply(item).stream().map(HtmlUtil::escape).toList();
            // A NameValueItem named x with value 1 is labeled "x = 1"; other items use
            // String.valueOf, so null becomes "null".
            rows.add(new String[]{HtmlUtil.escape(item instanceof NameValueItem variable ? variable.getName() + " = " + variable.getValue() : String.valueOf(item)), String.join("<br/>", escaped)});
        }
        writeTable(pw, rows);
    }

    public static void writeList(PrintWriter pw, List<?> items, String emptyText) {
        if (items.isEmpty()) {
            pw.println("<p>(" + HtmlUtil.escape(emptyText) + ")</p>");
            return;
        }
        pw.println("<ul>");
        // Each item's String.valueOf text is escaped into its own list item.
        for (Object item : items) {
            pw.println("<li>" + HtmlUtil.escape(String.valueOf(item)) + "</li>");
        }
        pw.println("</ul>");
    }

    /**
     * The items as the list renderer shows them.
     */
    public static void writeList(PrintWriter pw, List<?> items, ListCellRenderer<?> renderer) {
        // Passes escape as true, so the label text is always escaped here.
        pw.println(formatList(items, renderer, true));
    }

    /**
     * The texts of the items as the list renderer shows them, one per line; escaped unless the
     * renderer gives HTML.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String formatList(List<?> items, ListCellRenderer<?> renderer, boolean escape) {
        if (items.isEmpty()) {
            return NONE;
        }
        // A fresh JList serves only as the renderer's list argument; items are rendered unselected
        // and unfocused so the label carries no selection state.
        JList list = new JList();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Component component = ((ListCellRenderer) renderer).getListCellRendererComponent(list, items.get(i), i, false, false);
            // A renderer that returns something other than a JLabel falls back to the item's
            // String.valueOf text.
            String text = component instanceof JLabel label ? label.getText() : String.valueOf(items.get(i));
            texts.add(escape ? HtmlUtil.escape(text) : text);
        }
        return String.join("<br/>", texts);
    }

    /**
     * The nodes that the filter accepts, nested as in the tree.
     */
    public static void writeTree(PrintWriter pw, TreeModel model, Predicate<Object> filter, boolean showRoot) {
        Object root = model.getRoot();
        pw.println("<ul>");
        // When showRoot is false the root's children are listed at the top level and the root
        // itself is left out.
        if (showRoot) {
            writeNode(pw, model, root, filter);
        } else {
            for (int i = 0; i < model.getChildCount(root); i++) {
                writeNode(pw, model, model.getChild(root, i), filter);
            }
        }
        pw.println("</ul>");
    }

    private static void writeNode(PrintWriter pw, TreeModel model, Object node, Predicate<Object> filter) {
        // A rejected node drops its whole subtree, since children are visited only through an
        // accepted parent.
        if (!filter.test(node)) {
            return;
        }
        pw.print("<li>" + HtmlUtil.escape(String.valueOf(node)));
        // Children get a nested list inside the still open item, which is closed after them.
        if (model.getChildCount(node) > 0) {
            pw.println("<ul>");
            for (int i = 0; i < model.getChildCount(node); i++) {
                writeNode(pw, model, model.getChild(node, i), filter);
            }
            pw.print("</ul>");
        }
        pw.println("</li>");
    }

    public static String formatBoolean(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * The escaped value if the condition holds, otherwise "(none)".
     */
    public static String valueIf(boolean condition, String value) {
        return condition ? HtmlUtil.escape(value) : NONE;
    }

    /**
     * A label before a table; it may contain HTML.
     */
    public static String label(String html) {
        return "<p>" + html + "</p>";
    }

    /**
     * The icon as a data URL of a PNG image.
     */
    public static String getIconUrl(Icon icon) {
        // BufferedImage rejects zero sizes, so an empty icon is painted into a 1 by 1 image; the
        // alpha channel keeps transparent pixels transparent in the PNG.
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, image.getGraphics(), 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // The stream is in memory, so the checked exception is wrapped rather than declared.
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void writeIcon(PrintWriter pw, Icon icon) {
        if (icon != null) {
            // The image tag gets the icon's own size, not the at least 1 by 1 size of the painted
            // image.
            HtmlUtil.writeImage(pw, getIconUrl(icon), icon.getIconWidth(), icon.getIconHeight(), false);
        }
    }
}
