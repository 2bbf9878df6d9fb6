package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "UninstallSuccessScreen" bean.
 */
public class UninstallSuccessScreen implements Screen {
}
