/*
 * Supplies macOS-specific application lookup: icon and availability checks go to the native
 * MacHomeUtils helper, browsing starts in /Applications, and the file dialog lists only names
 * ending in .app.
 */
package com.platform.home.console.apps.macos;

import com.platform.home.console.apps.AppLocator;

import java.awt.FileDialog;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Icon;

import jni.com.garvivel.os.macos.MacHomeUtils;

public class  MacAppLocator extends AppLocator {

    @Override
    public Icon getIcon(String path) {
        return MacHomeUtils.getApplicationIcon(path);
    }

    @Override
    public boolean isAvailable(String appName) {
        return MacHomeUtils.isApplicationAvailable(appName);
    }

    @Override
    public String getDefaultFolder() {
        return "/Applications";
    }

    @Override
    public void configureDialog(FileDialog fileDialog) {
        fileDialog.setFilenameFilter(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Matches on the name suffix alone and is case-sensitive, so "Mail.app" is listed
                // but "Mail.App" and "Notes" are not.
                return name.endsWith(".app");
            }
        });
    }
}
