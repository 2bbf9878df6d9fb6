package com.install4j.runtime.beans.screens;

import com.install4j.api.screens.Screen;

/**
 * The "ComponentsScreen" bean.
 */
public class ComponentsScreen implements Screen {
}
