/*
 * Collects the options of a modal dialog through chained setters, then show turns them into one
 * JOptionPane call and wraps the chosen button in an AlertResult. Button objects are kept as given
 * and displayed through caption, so strings and enum constants can be mixed. Default and cancel
 * buttons are matched by equality against that list. Enum buttons are only added when show runs,
 * after any string buttons already added.
 */
package com.install4j.runtime.alert;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Builds and shows a modal alert. Without buttons it shows a single OK button. The window is titled
 * with the application name, the title is the main message and the text its details.
 */
public class Alert {
    private final Component parent;
    private final String appName;
    private final String title;
    private final String text;
    /**
     * Buttons in display order; the index the dialog returns points into this list.
     */
    private final List<Object> buttons = new ArrayList<>();
    private Object defaultButton;
    private Object cancelButton;
    private AlertType alertType = AlertType.INFORMATION;
    private boolean mainMessageRedundant;
    /**
     * Start of the enum range; the end is taken from the cancel button when show runs.
     */
    private Enum<?> firstChoice;

    private Alert(Component parent, String appName, String title, String text) {
        this.parent = parent;
        this.appName = appName;
        this.title = title;
        this.text = text;
    }

    public static Alert create(Component parent, String appName, String title, String text) {
        return new Alert(parent, appName, title, text);
    }

    /**
     * Adds the constants of the enum declared from the given one through the cancel button: the two
     * choices of the question and any declared between them, such as NEW_WINDOW, THIS_WINDOW and
     * CANCEL. Their captions read like "New Window".
     */
    public <E extends Enum<E>> Alert addEnumButtons(E firstChoice) {
        // Only the start is stored, so the cancel button may still be set after this call.
        this.firstChoice = firstChoice;
        return this;
    }

    public Alert addButtons(String[] captions) {
        buttons.addAll(Arrays.asList(captions));
        return this;
    }

    public Alert defaultButton(Object button) {
        defaultButton = button;
        return this;
    }

    public Alert cancelButton(Object button) {
        cancelButton = button;
        return this;
    }

    /**
     * A "do not show again" option is not offered by this alert.
     */
    public Alert suppressionShown(boolean suppressionShown) {
        return this;
    }

    public Alert alertType(AlertType alertType) {
        this.alertType = alertType;
        return this;
    }

    /**
     * A redundant main message goes into the window title, so only the details are shown.
     */
    public Alert mainMessageRedundant(boolean mainMessageRedundant) {
        this.mainMessageRedundant = mainMessageRedundant;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> AlertResult<T> show() {
        // For a redundant main message the title becomes the window title and the text the only
        // message; without text the title stays in the message.
        boolean titleOnly = mainMessageRedundant && text != null;
        // Otherwise title and text are joined with a blank line, and either one alone is used when
        // the other is null.
        String message = titleOnly || title == null ? text : text == null ? title : title + "\n\n" + text;
        if (firstChoice != null) {
            Enum<?>[] constants = firstChoice.getDeclaringClass().getEnumConstants();
            // The range runs from the first choice to the cancel constant in either direction,
            // both included; e.g. ordinals 0 to 2 add three buttons, and a cancel button that is
            // not an enum adds only the first choice.
            int last = cancelButton instanceof Enum<?> cancel ? cancel.ordinal() : firstChoice.ordinal();
            int step = last < firstChoice.ordinal() ? -1 : 1;
            for (int i = firstChoice.ordinal(); i != last + step; i += step) {
                buttons.add(constants[i]);
            }
        }
        // With no buttons the options are null, so the dialog shows its single OK button.
        Object[] options = buttons.isEmpty() ? null : buttons.stream().map(Alert::caption).toArray();
        // A default button not in the list gives -1, which leaves the dialog without an initial
        // choice.
        int defaultIndex = buttons.indexOf(defaultButton);
        int index = JOptionPane.showOptionDialog(parent, message, titleOnly ? title : appName, JOptionPane.DEFAULT_OPTION,
                alertType.getMessageType(), null, options, defaultIndex < 0 ? null : options[defaultIndex]);
        if (index < 0) {
            // Closing the window gives -1, which is mapped to the cancel button's index; without a
            // cancel button it stays -1.
            index = buttons.indexOf(cancelButton);
        }
        // With no buttons the OK button has no object, so the selected button is null.
        return new AlertResult<>(index < 0 || buttons.isEmpty() ? null : (T) buttons.get(index), index);
    }

    private static String caption(Object button) {
        if (!(button instanceof Enum<?> constant)) {
            return button.toString();
        }
        StringBuilder caption = new StringBuilder();
        // Each underscore-separated word keeps its first letter and lowercases the rest, e.g.
        // THIS_WINDOW gives "This Window".
        for (String word : constant.name().split("_")) {
            caption.append(caption.isEmpty() ? "" : " ").append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return caption.toString();
    }
}
