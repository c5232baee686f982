package com.platform.home.console.apps;

import com.b.component.BaseComponent;
import com.garvivel.home.HomeUtils;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.Icon;

/**
 * Console component that finds applications on this platform: where to look, how to filter the
 * file dialog, and each application's path, name, icon and availability.
 */
public abstract class AppLocator extends BaseComponent {

    public abstract Icon getIcon(String path);

    public abstract boolean isAvailable(String appName);

    public abstract void configureDialog(FileDialog fileDialog);

    public String getDefaultFolder() {
        return System.getProperty("user.home");
    }

    public String getPath(File file) {
        return file.getAbsolutePath();
    }

    public String getName(File file) {
        final String name = HomeUtils.getApplicationDisplayName(file);
        return name != null ? name : file.getName();
    }
}
