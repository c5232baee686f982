/*
 * Supplies Windows-specific application lookup, where an entry is either a filesystem path or a
 * package id marked by a "pkg:" prefix. Paths get their icon from the Swing system view and count
 * as available when the file exists; package ids have no icon and are checked by the native
 * WinHomeUtils helper.
 */
package com.platform.home.console.apps.windows;

import com.b.util.StringUtils;
import com.platform.home.console.apps.AppLocator;

import java.awt.FileDialog;
import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import jni.com.garvivel.os.windows.WinHomeUtils;

public class WindowsAppLocator extends AppLocator {
    @Override
    public Icon getIcon(String path) {
        Icon icon = null;
        if (!path.startsWith("pkg:")) {
            icon = FileSystemView.getFileSystemView().getSystemIcon(new File(path));
        }
        return icon;
    }

    @Override
    public String getDefaultFolder() {
        // Falls back to the superclass default when the variable is unset or empty.
        String defaultFolder = System.getenv("ProgramFiles");

        if(StringUtils.isNullOrEmpty(defaultFolder)) {
            defaultFolder = super.getDefaultFolder();
        }

        return defaultFolder;
    }

    @Override
    public void configureDialog(FileDialog fileDialog) {
        // Presets the dialog's file field to a semicolon-separated wildcard list rather than
        // installing a filename filter.
        fileDialog.setFile("*.exe;*.msi;*.com");
    }

    @Override
    public boolean isAvailable(String appName) {
        if (appName.startsWith("pkg:")) {
            // substring(4) removes the "pkg:" prefix, so "pkg:Foo" checks the package "Foo".
            return WinHomeUtils.isPackageAvailable(appName.substring(4));
        } else {
            return new File(appName).exists();
        }
    }
}
