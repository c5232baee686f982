/*
 * Supported operating system families, each with a numeric index, a lowercase family name and the
 * native library file extensions it accepts.
 */
package com.store.platform;

public enum OperatingSystem {

    Windows(3, "windows", new String[]{"dll", "jni"}),

    MacOS(2, "macos", new String[]{"dylib", "jni"}),

    Linux(1, "linux", new String[]{"so", "jni"});

    private final int index;

    private final String familyName;

    private final String[] extensions;

    OperatingSystem(int index, String familyName, String[] extensions) {
        this.index = index;
        this.familyName = familyName;
        this.extensions = extensions;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public int getIndex() {
        return index;
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Matches regardless of case, so "MacOS" or "MACOS" both give MacOS. equalsIgnoreCase(null) is
     * false, so an unknown name or null falls through to the IllegalArgumentException.
     */
    public static OperatingSystem fromFamilyName(String name) {
        for (OperatingSystem s : values()) {
            if (s.familyName.equalsIgnoreCase(name)) {
                return s;
            }
        }
        throw new IllegalArgumentException("invalid system family name: " + name);
    }
}
