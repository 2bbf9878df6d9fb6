package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "StartupScreen" bean.
 */
public class StartupScreen implements Screen {
}
