/*
 * Holds one product taken from a manifest, with its name, version and plugin list. The REST client
 * builds it from a "<name>::version" key and an optional "<name>::psd" key, and the downloader
 * turns the name and version into download paths.
 */
package com.atlassian.codeindexer.manifesto;

import java.util.List;

/**
 * Represents a product referenced in a manifesto json object
 */
public class ManifestoProduct {

    /**
     * This is the key prefix before "::version". For example, key "x::version" gives the name "x".
     */
    private final String name;
    private final String version;
    private final List<ManifestoPlugin> plugins;

    ManifestoProduct(final String name, final String version, final List<ManifestoPlugin> plugins) {
        this.name = name;
        this.version = version;
        // The client passes an empty list when the manifest has no plugin section for this
        // product, so this list is never null.
        this.plugins = plugins;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public List<ManifestoPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public String toString() {
        // Prints only the number of plugins rather than each plugin. The list always exists, so
        // size() has something to count.
        return "Product{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", plugins.size()=" + plugins.size() +
                '}';
    }
}
