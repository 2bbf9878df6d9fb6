package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "WelcomeScreen" bean.
 */
public class WelcomeScreen implements Screen {
}
