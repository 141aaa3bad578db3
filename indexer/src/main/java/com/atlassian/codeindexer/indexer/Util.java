package com.atlassian.codeindexer.indexer;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Util {

    /***
     * Calculates the SHA-1 of the content of a file.
     * @param path the path on which the sha is to be calculated.
     * @return the calculated sha as a String.
     * @throws IOException if the file cannot be read.
     */
    public static String calculateSha1ForPath(final Path path) throws IOException
    {
        // The whole file is read into memory before hashing.
        return calculateSha1ForBytes(Files.readAllBytes(path));
    }

    public static String calculateSha1ForBytes(final byte[] bytes)
    {
        // Lowercase hex, always 40 characters for SHA-1.
        return Hashing.sha1().hashBytes(bytes).toString();
    }

    /***
     * Converts an internal java class name like pkg/foo/bar/Baz$1
     * into a dotted name such as pkg.foo.bar.Baz$1
     * @param internalName the internal name, may be null.
     * @return The translated name, or null if the given name is null.
     */
    public static String internalNameToExternalName(final String internalName)
    {
        // Only slashes change, so "pkg/foo/Baz$1" becomes "pkg.foo.Baz$1" and the '$' stays.
        return internalName == null ? null : internalName.replace("/", ".");
    }

    public static String getFileExtensionForPath(final Path path)
    {
        // Text after the last dot of the file name, e.g. "Foo.class" gives "class". A dot in a
        // directory name is not used.
        return com.google.common.io.Files.getFileExtension(path.toString());
    }

}
