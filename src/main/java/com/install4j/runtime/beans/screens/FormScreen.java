package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "FormScreen" bean.
 */
public class FormScreen implements Screen {
}
