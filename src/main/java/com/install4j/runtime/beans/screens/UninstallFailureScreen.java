package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "UninstallFailureScreen" bean.
 */
public class UninstallFailureScreen implements Screen {
}
