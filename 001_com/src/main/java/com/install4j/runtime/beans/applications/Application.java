package com.install4j.runtime.beans.applications;

import com.install4j.api.beans.Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The bean of an installer application.
 */
public class Application implements Bean {
    private List<String> customIconImageFiles = new ArrayList<>();

    public List<String> getCustomIconImageFiles() {
        return customIconImageFiles;
    }

    public void setCustomIconImageFiles(List<String> customIconImageFiles) {
        this.customIconImageFiles = customIconImageFiles;
    }
}
