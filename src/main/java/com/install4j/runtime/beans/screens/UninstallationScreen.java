package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "UninstallationScreen" bean.
 */
public class UninstallationScreen implements Screen {
}
