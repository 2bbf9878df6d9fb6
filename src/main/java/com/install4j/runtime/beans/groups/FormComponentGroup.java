package com.install4j.runtime.beans.groups;

/**
 * The "FormComponentGroup" bean.
 */
public class FormComponentGroup extends Group {
}
