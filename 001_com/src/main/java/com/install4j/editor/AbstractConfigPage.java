package com.install4j.editor;

import com.welneria.internal.dialog.DialogPage;
import com.install4j.dsl.annotations.ConfigChangeEvent;
import com.install4j.dsl.annotations.ConfigChangeListener;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Base for pages of a ConfigEditor. The owner is cast to ConfigEditor, so each page must be owned
 * by one.
 */
public abstract class AbstractConfigPage extends DialogPage implements ConfigChangeListener {


    public AbstractConfigPage(ConfigEditor insetsManagerOwner, String title) {
        super(insetsManagerOwner, title);
    }

    @Override
    public void configChanged(ConfigChangeEvent event) {
        // Only an event carrying a new config triggers reload. Other change events are ignored
        // here.
        if (event.hasNewConfig()) {
            reload();
        }
    }

    @Override
    public void open() {
        getEditor().selectPage(this);
    }

    @Override
    protected void setUp() {
        super.setUp();
        // Each page that is set up adds itself as a listener on the editor's config observer.
        getEditor().setConfigListener(this);
    }

    public ConfigEditor getEditor() {
        return (ConfigEditor)getOwner();
    }

    protected LauncherConfigBase getConfig() {
        return getEditor().getConfig();
    }

    protected File getConfigFile() {
        return getEditor().getConfigFile();
    }

    protected void saveConfigFile(File configFile) {
        getEditor().saveConfigFile(configFile);
    }

    @Nullable
    public FileChooser getFileChooser(boolean mustExist) {
        return getEditor().createFileChooser(mustExist);
    }

    @Nullable
    public DirectoryChooser getDirectoryChooser(boolean mustExist) {
        return getEditor().createDirectoryChooser(mustExist);
    }
}
