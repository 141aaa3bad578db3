/*
 * Fetches a manifest over HTTP and parses it into a Manifest with its products and plugins. A
 * version that starts with the environment prefix takes two requests: the first asks the
 * environment endpoint for a hash, and the second fetches the manifest stored under that hash. Any
 * other version string is used as the hash directly. In the manifest, every top-level key ending
 * in "::version" becomes a product. The same name with "::psd" gives an optional object whose
 * entries become plugins, each with an artifact and a version field. JSON errors are rethrown
 * unchecked, while network IOExceptions reach the caller as they are.
 */
package com.atlassian.codeindexer.manifesto;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;
import us.monoid.web.Resty;

@Named
public class ManifestoRestClient {
    private static final Logger log = LoggerFactory.getLogger(ManifestoRestClient.class);

    /**
     * A version string that starts with this prefix is treated as an environment name, not a hash.
     */
    private static final String MANIFESTO_ENV_PREFIX = "jirastudio-";
    private static final String MANIFESTO_BY_ENV_OFFSET = "/api/env/%s";
    private static final String MANIFESTO_BY_HASH_OFFSET = "/static/%s";
    private static final String VERSION_KEY_SUFFIX = "::version";
    private static final String PSD_KEY_SUFFIX = "::psd";
    private static final String HASH_KEY = "hash";
    private static final String ARTIFACT_KEY = "artifact";
    private static final String VERSION_KEY = "version";

    /**
     * Base URL injected from configuration. The endpoint paths are appended to it before the
     * formatting step fills in the environment or hash.
     */
    @Value("${com.atlassian.codeindexer.manifesto.url:https://registry.example}")
    private String manifestoBase;

    private final Resty resty;

    public ManifestoRestClient() {
        resty = new Resty();
    }

    public Manifest getManifestForVersion(final String version) throws IOException {
        // convert environment to hash if necessary
        final String hash = version.startsWith(MANIFESTO_ENV_PREFIX) ? getHashForEnv(version) : version;

        // A hash passed in directly is not checked. It goes straight into the manifest path.
        return getManifestForHash(hash);
    }

    private String getHashForEnv(final String env) throws IOException {
        final String endpoint = String.format(manifestoBase + MANIFESTO_BY_ENV_OFFSET, env);
        log.info("Determining hash for env:'{}'", endpoint);
        try {
            // The environment response must contain a "hash" string. If it does not, getString
            // throws a JSONException.
            final JSONObject response = resty.json(endpoint).object();

            return response.getString(HASH_KEY);
        } catch (final JSONException e) {
            // Wrapped in an unchecked exception, so a malformed response does not show up in this
            // method's throws clause the way IOException does.
            throw new RuntimeException(e);
        }
    }

    private Manifest getManifestForHash(final String hash) throws IOException {
        final String endpoint = String.format(manifestoBase + MANIFESTO_BY_HASH_OFFSET, hash);
        log.info("Requesting product static from:'{}'", endpoint);

        try {
            // The same endpoint is requested twice: once as plain text so the raw manifest can be
            // stored, and once as JSON for parsing.
            final String rawManifest = resty.text(endpoint).toString();
            final JSONObject response = resty.json(endpoint).object();

            return new Manifest(hash, rawManifest, createProductListFromJsonResponse(response));
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private List<ManifestoProduct> createProductListFromJsonResponse(final JSONObject jsonResponse) {
        // Keeps only keys that end in the version suffix and cuts the suffix off. For example,
        // keys "x::version", "x::psd" and "y::version" give the products "x" and "y". Keys are
        // iterated in the JSON object's own order.
        return ImmutableList.copyOf(jsonResponse.keys()).stream()
                .filter(key -> key.endsWith(VERSION_KEY_SUFFIX))
                .map(key -> key.substring(0, key.indexOf(VERSION_KEY_SUFFIX)))
                .map(productName -> getProductForNameInJsonObject(productName, jsonResponse))
                .collect(Collectors.toList());
    }

    private ManifestoProduct getProductForNameInJsonObject(final String productName, final JSONObject jsonObject) {
        try {
            final String productVersion = jsonObject.getString(productName + VERSION_KEY_SUFFIX);
            // Unlike getString, optJSONObject returns null when the key is missing or does not
            // hold an object, and the next line turns that into an empty plugin list.
            final JSONObject jsonPlugins = jsonObject.optJSONObject(productName + PSD_KEY_SUFFIX);

            final List<ManifestoPlugin> productPlugins = jsonPlugins != null ? createPluginsFromJson(jsonPlugins) : new ArrayList<>();

            return new ManifestoProduct(productName, productVersion, productPlugins);
        } catch (final JSONException e) {
            // Logs the whole JSON object before rethrowing, so one bad product makes the entire
            // manifest fail.
            log.error("Failed to extract product:{} from JSON:{}", productName, jsonObject);
            throw new RuntimeException(e);
        }
    }

    private List<ManifestoPlugin> createPluginsFromJson(final JSONObject jsonPlugins) {
        // Each key of the "::psd" object is a plugin name, and its value must be an object with
        // both artifact and version fields.
        return ImmutableList.copyOf(jsonPlugins.keys()).stream()
                .map(pluginName -> getPluginForNameInJsonObject(pluginName, jsonPlugins))
                .collect(Collectors.toList());
    }

    private ManifestoPlugin getPluginForNameInJsonObject(final String pluginName, final JSONObject jsonObject) {
        try {
            // The plugin name itself is dropped. Only the artifact and version inside its object
            // are kept.
            final JSONObject plugin = jsonObject.getJSONObject(pluginName);
            final String artifactName = plugin.getString(ARTIFACT_KEY);
            final String version = plugin.getString(VERSION_KEY);

            return new ManifestoPlugin(artifactName, version);
        } catch (final JSONException e) {
            log.error("Failed to extract plugin:{} from JSON:{}", pluginName, jsonObject);
            throw new RuntimeException(e);
        }
    }
}
