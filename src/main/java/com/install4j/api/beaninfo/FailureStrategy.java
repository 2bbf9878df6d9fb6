/*
 * Three default failure strategies for actions, each with a fixed numeric id counting from 0.
 */
package com.install4j.api.beaninfo;

/**
 * Default failure strategy of an action, set in its bean info.
 */
public enum FailureStrategy {
    CONTINUE(0),
    QUIT(1),
    ASK_USER(2);

    private final int id;

    FailureStrategy(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
