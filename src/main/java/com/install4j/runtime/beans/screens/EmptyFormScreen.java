package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "EmptyFormScreen" bean.
 */
public class EmptyFormScreen implements Screen {
}
