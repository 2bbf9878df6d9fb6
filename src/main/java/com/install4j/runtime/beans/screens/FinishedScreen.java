package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "FinishedScreen" bean.
 */
public class FinishedScreen implements Screen {
}
