/*
 * Holds one manifest: the hash that identifies it, the raw JSON text as fetched, and the products
 * parsed from that JSON. Only code in this package can build one, as the REST client does after it
 * resolves a hash.
 */
package com.atlassian.codeindexer.manifesto;

import java.util.List;

/**
 * Represents a manifest for a hash
 */
public class Manifest {

    private final String hash;
    /**
     * The unparsed response body, kept next to the parsed product list so callers can read fields
     * the parser skips.
     */
    private final String json;
    private final List<ManifestoProduct> products;

    Manifest(final String hash, final String json, final List<ManifestoProduct> products) {
        this.hash = hash;
        this.json = json;
        this.products = products;
    }

    public String getHash() {
        return hash;
    }

    public String getJson() {
        return json;
    }

    public List<ManifestoProduct> getProducts() {
        return products;
    }

    @Override
    public String toString() {
        // Prints only the hash and leaves out the JSON text and the product list, which can be
        // long.
        return "Manifest{" +
                "hash='" + hash + '\'' +
                '}';
    }
}
