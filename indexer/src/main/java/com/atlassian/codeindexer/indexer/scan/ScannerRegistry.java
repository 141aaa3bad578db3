package com.atlassian.codeindexer.indexer.scan;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Maps URI schemes to a unique scanner.
 * Provides access to Scanners by scheme.
 */
@Named
public class ScannerRegistry {

    private static final Logger log = LoggerFactory.getLogger(ScannerRegistry.class);

    private ImmutableMap<String, UriScanner> scannersByScheme;

    /**
     * Parsed as a SpEL map. The default maps "file" to the indexScanner bean.
     */
    @Value("#{{${com.atlassian.codeindexer.scanner.scannersByScheme:file:indexScanner}}}")
    Map<String, UriScanner> registeredByScheme;

    @Inject
    List<UriScanner> allScanners;

    /**
     * Configured mappings win. A scanner whose scheme is unique among all scanners is added only
     * if that scheme is unconfigured. Schemes shared by several scanners stay unmapped unless
     * configured.
     */
    @PostConstruct
    public void init() {
        //Split the scanners into those that can be mapped to a scheme
        //and those that cannot
        Map<Boolean, List<UriScanner>> uniqueByScheme = allScanners.stream()
                .collect(Collectors.partitioningBy(s1 ->
                        allScanners.stream()
                            .filter(s2 -> s2.getScheme().equals(s1.getScheme()))
                            .count() == 1));

        //for all unique scanner, add them to the map, if they're not already
        uniqueByScheme.get(true).stream()
                .forEach(s -> registeredByScheme.putIfAbsent(s.getScheme(), s));

        // Frozen copy, so lookups no longer depend on the injected map.
        scannersByScheme = ImmutableMap.copyOf(registeredByScheme);
    }

    public UriScanner getScannerForScheme(final String scheme) {
        return scannersByScheme.get(scheme);
    }

    public List<UriScanner> getAllScannersForScheme(String scheme) {
        return allScanners.stream().filter(s -> s.getScheme().equals(scheme)).collect(Collectors.toList());
    }

}
