package com.google.firebase.o;

/**
 * One library name with its version, as the user-agent string shows it ("name/version").
 */
public final class f {
    private final String name;
    private final String version;

    private f(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static f a(String libraryName, String version) {
        return new f(libraryName, version);
    }

    public String b() {
        return name;
    }

    public String c() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof f && name.equals(((f) o).name) && version.equals(((f) o).version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }
}
