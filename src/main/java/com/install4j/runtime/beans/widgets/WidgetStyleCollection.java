package com.install4j.runtime.beans.widgets;

import com.install4j.api.beans.Bean;

/**
 * The widget styles of an installer, as one bean.
 */
public class WidgetStyleCollection implements Bean {
}
