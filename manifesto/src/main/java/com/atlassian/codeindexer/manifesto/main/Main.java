/*
 * Spring Boot command-line entry point that fetches the manifest for a configured version, writes
 * its JSON to a file, then downloads each product named on the command line along with that
 * product's plugins. The runner bean is given the REST client and downloader by injection.
 * Products are looked up by name in a map built from the manifest, and an unknown name throws. The
 * downloader's cleanup runs after all downloads, before the manifest hash is logged.
 */
package com.atlassian.codeindexer.manifesto.main;

import com.atlassian.codeindexer.manifesto.Manifest;
import com.atlassian.codeindexer.manifesto.ManifestoPlugin;
import com.atlassian.codeindexer.manifesto.ManifestoProduct;
import com.atlassian.codeindexer.manifesto.ManifestoRestClient;
import com.atlassian.codeindexer.manifesto.UnicornDownloader;

import java.io.File;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.util.FileCopyUtils;

@SpringBootApplication
@ComponentScan(basePackages = {"com.atlassian.codeindexer.manifesto"})
public class Main {

    private final static Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(final String[] args) {
        // SpringApplication.exit turns the finished context into an exit code, so the process exit
        // status reflects what the runner and any exit-code generators reported.
        System.exit(SpringApplication.exit(SpringApplication.run(Main.class, args)));
    }

    /*
     * Product names are taken from the non-option command line arguments.
     */
    @Bean
    public CommandLineRunner run(final ManifestoRestClient manifestoRestClient,
                                 final UnicornDownloader unicornDownloader,
                                 @Value("${com.atlassian.codeindexer.manifesto.manifestOutput}") final File manifestOutput,
                                 @Value("${com.atlassian.codeindexer.manifesto.version}") final String manifestoVersion,
                                 @Value("${nonOptionArgs:}") final String[] productNames) {
        return args -> {
            Manifest manifest = manifestoRestClient.getManifestForVersion(manifestoVersion);
            // The manifest JSON is written before any lookup or download, so the file exists even
            // if a later product name turns out to be unknown.
            FileCopyUtils.copy(manifest.getJson().getBytes(), manifestOutput);

            // Collectors.toMap throws IllegalStateException if two products share a name, so
            // duplicate names in a manifest fail here before any download.
            Map<String, ManifestoProduct> manifestoProducts = manifest
                    .getProducts()
                    .stream()
                    .collect(Collectors.toMap(ManifestoProduct::getName, Function.identity()));

            for (final String productName : productNames) {
                ManifestoProduct manifestoProduct = manifestoProducts.get(productName);
                // The first unknown name stops the run: products earlier in the argument list are
                // already downloaded and later ones are not.
                if (manifestoProduct == null) {
                    throw new RuntimeException("Product '" + productName + "' not present in manifesto version '" + manifestoVersion + "'");
                }

                File downloadedProduct = unicornDownloader.downloadProduct(manifestoProduct);
                log.info("Product {} version {} at {}", manifestoProduct.getName(), manifestoProduct.getVersion(), downloadedProduct);

                // A product's plugins are fetched only after the product itself.
                for (final ManifestoPlugin manifestoPlugin : manifestoProduct.getPlugins()) {
                    final File downloadedPlugin = unicornDownloader.downloadPlugin(manifestoPlugin);
                    log.info("Plugin {} version {} at {}", manifestoPlugin.getArtifactName(), manifestoPlugin.getVersion(), downloadedPlugin);
                }
            }

            // Cleanup is skipped when an unknown product throws first. A failed download command
            // only sets the exit code, so cleanup still runs and removes what it left.
            unicornDownloader.cleanup();

            log.info("Manifesto hash {} synchronized to {}", manifest.getHash(), unicornDownloader.getDownloadDirectory());
        };
    }
}
