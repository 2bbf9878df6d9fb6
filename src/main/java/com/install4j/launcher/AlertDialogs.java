/*
 * Static helpers that build modal alerts through the Alert builder. Each alert is titled with the
 * application name from AbstractLauncher.getInstance, so that instance must be set first. The
 * message type is converted to an AlertType with QUESTION or INFORMATION passed along as the
 * default, and runOnEdt lets callers hand work to the event dispatch thread.
 */
package com.install4j.launcher;

import com.welneria.internal.gui.IconImages;
import com.install4j.runtime.alert.Alert;
import com.install4j.runtime.alert.AlertResult;
import com.install4j.runtime.alert.AlertType;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;

import javax.swing.Icon;

public abstract class AlertDialogs {

    protected static final String IMAGES_DIR = "images";

    protected static Image toImage(Icon treeNodeIcon) {
        return IconImages.toImage(treeNodeIcon);
    }


    public static <E extends Enum<E>> E showChoice(Component parent, String title, String text, E trueChoice, E falseChoice, int messageType) {
        // Returns whichever of the two enum values the alert reports as selected; the true choice
        // is the default button and the false choice is bound to cancel.
        return showChoiceAlert(parent, title, text, trueChoice, falseChoice, messageType, false).getSelectedButton();
    }

    public static <E extends Enum<E>> AlertResult<E> showChoiceAlert(Component parent, String title, String text, E trueChoice, E falseChoice, int messageType, boolean suppressionShown) {
        return Alert.create(parent, AbstractLauncher.getInstance().getAppName(), title, text)
                .addEnumButtons(trueChoice)
                .defaultButton(trueChoice)
                .cancelButton(falseChoice)
                .suppressionShown(suppressionShown)
                .alertType(AlertType.fromOptionType(messageType, AlertType.QUESTION))
                .show();
    }

    public static int showButtons(Component parent, String title, String text, String[] captions, int messageType) {
        // The first caption is the default and the last is the cancel button, so an empty array
        // throws ArrayIndexOutOfBoundsException; the result is the selected index.
        return Alert.create(parent, AbstractLauncher.getInstance().getAppName(), title, text)
                .addButtons(captions)
                .defaultButton(captions[0])
                .cancelButton(captions[captions.length - 1])
                .alertType(AlertType.fromOptionType(messageType, AlertType.QUESTION))
                .show()
                .getSelectedIndex();
    }

    public static void showInfo(Component parent, String title, String text, int messageType) {
        // Always passes mainMessageRedundant as true.
        showInfoAlert(parent, title, true, text, messageType);
    }


        public static void showInfoAlert(Component parent, String title, boolean mainMessageRedundant, String text, int messageType) {
        Alert.create(parent, AbstractLauncher.getInstance().getAppName(), title, text)
                .alertType(AlertType.fromOptionType(messageType, AlertType.INFORMATION))
                .mainMessageRedundant(mainMessageRedundant)
                .show();
    }

    public static void runOnEdt(Runnable runnable) {
        // On the event dispatch thread the task runs at once; from any other thread it is queued,
        // and this returns without waiting.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }
}
