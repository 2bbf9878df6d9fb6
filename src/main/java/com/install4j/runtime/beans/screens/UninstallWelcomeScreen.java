package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "UninstallWelcomeScreen" bean.
 */
public class UninstallWelcomeScreen implements Screen {
}
