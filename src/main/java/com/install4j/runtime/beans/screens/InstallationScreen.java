package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "InstallationScreen" bean.
 */
public class InstallationScreen implements Screen {
}
