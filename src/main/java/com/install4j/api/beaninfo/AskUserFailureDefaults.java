/*
 * Immutable set of three flags, fixed in the constructor and only read afterwards. They say
 * whether the failure question offers retry, quit and ignore.
 */
package com.install4j.api.beaninfo;

/**
 * Which choices the failure question of an action offers by default.
 */
public class AskUserFailureDefaults {
    private final boolean askRetry;
    private final boolean askQuit;
    private final boolean askIgnore;

    public AskUserFailureDefaults(boolean askRetry, boolean askQuit, boolean askIgnore) {
        this.askRetry = askRetry;
        this.askQuit = askQuit;
        this.askIgnore = askIgnore;
    }

    public boolean isAskRetry() {
        return askRetry;
    }

    public boolean isAskQuit() {
        return askQuit;
    }

    public boolean isAskIgnore() {
        return askIgnore;
    }
}
