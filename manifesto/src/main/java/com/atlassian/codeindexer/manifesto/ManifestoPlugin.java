/*
 * Holds a plugin entry taken from a product's plugin section in a manifest: an artifact name and a
 * version string. Only code in this package builds one.
 */
package com.atlassian.codeindexer.manifesto;

/**
 * Represents a plugin referenced in a manifesto json object
 */
public class ManifestoPlugin {

    /**
     * The downloader uses this twice: as a directory under the remote plugin path and as the
     * prefix of the jar file name.
     */
    private final String artifactName;
    private final String version;

    ManifestoPlugin(final String artifactName, final String version) {
        this.artifactName = artifactName;
        this.version = version;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // Prints both fields in the form ManifestoPlugin{artifactName='a', version='2'}.
        return "ManifestoPlugin{" +
                "artifactName='" + artifactName + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
