/*
 * Top-level dialog helpers, compiled into a class named NonModularJdkDialogs for Java callers.
 * showNonModularWarning shows an info alert over the active window, saying that every class of a
 * non-modular JDK goes into the JRE bundle.
 */
@file:JvmName("NonModularJdkDialogs")

package com.install4j.jdk.ui

import com.welneria.internal.annotations.Html
import com.welneria.internal.gui.WindowUtil
import com.install4j.launcher.AlertDialogs

@Html
private const val JMOD_DESCRIPTION =
    "JMOD files contain classes, resource files and native libraries and are\n        typically platform-specific. For example, JavaFX is distributed as a set of platform-specific JMOD files."

fun showNonModularWarning() {
    AlertDialogs.showInfo(
        WindowUtil.getActiveWindow(),
        "Non-modular JDK",
        "The selected JDK is not modular and all contained classes are included in the JRE bundle.",
        2
    )
}
