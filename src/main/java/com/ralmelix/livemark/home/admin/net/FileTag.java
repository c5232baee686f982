/*
 * Holds a named tag with a path, an optional associated file and an optional packed RGB color. It
 * writes these to the network serial form and reads them back in a fixed order: name, path, file
 * path, color.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.NetworkSerializable;
import com.ralmelix.serial.Unmarshaller;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

public class FileTag implements NetworkSerializable {

    private String name;

    private String path;

    // -1 means no color
    private int colorValue = -1;

    private File file;

    public FileTag() {}

    public FileTag(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public FileTag(String name, String path, File associatedFile, int colorValue) {
        this.name = name;
        this.path = path;
        this.file = associatedFile;
        this.colorValue = colorValue;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Color getColor() {
        // new Color(int) reads the low 24 bits as RGB with full alpha, so 0xFF0000 gives red; only
        // the exact sentinel -1 yields null.
        return colorValue != -1 ? new Color(colorValue) : null;
    }

    public int getColorValue() {
        return colorValue;
    }

    public void setColorValue(int colorValue) {
        this.colorValue = colorValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void readFrom(Unmarshaller input) throws IOException {
        name = input.readString();
        path = input.readString();
        // The file travels as its absolute path string, or as null when there is none.
        String fileName = input.readString();

        // When the path is null, the file field keeps its current value instead of being cleared.
        if (fileName != null) {
            file = new File(fileName);
        }

        colorValue = input.readInt();
    }

    @Override
    public void writeTo(Marshaller output) throws IOException {
        output.writeString(name);
        output.writeString(path);
        output.writeString(file != null ? file.getAbsolutePath() : null);
        output.writeInt(colorValue);
    }

}
