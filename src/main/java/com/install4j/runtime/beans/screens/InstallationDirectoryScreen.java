package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "InstallationDirectoryScreen" bean.
 */
public class InstallationDirectoryScreen implements Screen {
}
