/*
 * Copies products and plugins named in a manifest from a remote host into a local directory by
 * running external commands, scp for single plugin jars and ssh piped into tar for whole product
 * directories. Each download first goes into a ".downloading" sibling and is renamed into place
 * only when the command succeeds, so a target that exists is taken as complete and is not fetched
 * again. Every path kept or downloaded is recorded in a shared set, and cleanup, called after the
 * downloads of a round, deletes everything under the download directory that is not in that set. A
 * failed command sets the exit code that Spring Boot reads to 1.
 */
package com.atlassian.codeindexer.manifesto;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.util.FileSystemUtils;

/**
 * Downloads files from unicorn by executing native commands
 */
@Named
public class UnicornDownloader implements ExitCodeGenerator {

    private static final Logger log = LoggerFactory.getLogger(UnicornDownloader.class);

    /**
     * Remote root for product directories; plugins sit under its "plugins/" subdirectory.
     */
    private static final String BASE_DIR = "/sw/ondemand/";
    private static final String PLUGIN_PATH = BASE_DIR + "plugins/";
    
    @Value("${com.atlassian.codeindexer.manifesto.downloadOutput:/tmp/codeindexer/manifesto/}")
    private File downloadDir;
    @Value("${com.atlassian.codeindexer.manifesto.unicornInstance:buildhost.example}")
    private String unicornServer;

    /**
     * Set by init to "plugins" under the download directory. Plugin jars go into this flat
     * directory, while product directories are nested by name and version.
     */
    private File pluginsDir;
    /**
     * Canonical paths of the files and directories used this round. Entries are only ever added in
     * this class, so when cleanup runs it sees every path recorded by this instance.
     */
    private final Set<String> currentPaths = new HashSet<>();

    /**
     * Starts at 0 and becomes 1 after the first failed command. Nothing here sets it back.
     */
    private int exitCode;

    /**
     * Fetches into the given temporary file and reports success. Returning false leaves the final
     * path absent.
     */
    private interface Downloader {

        boolean download(File localFile) throws IOException;
    }

    @PostConstruct
    private void init() throws IOException {
        pluginsDir = new File(downloadDir,"plugins");
        // If the directory already exists it is used as it is. An error is raised only when the
        // directory is missing and cannot be created.
        if (!pluginsDir.exists() && !pluginsDir.mkdirs()) {
            throw new IOException("Cannot create plugins directory '" + pluginsDir + "'");
        }
    }

    /**
     * @return the local directory where files are downloaded
     */
    public File getDownloadDirectory() {
        return downloadDir;
    }

    /**
     * Downloads a product
     * 
     * @param manifestoProduct the product to download
     * @return the local path to the product directory
     */
    public File downloadProduct(final ManifestoProduct manifestoProduct) throws IOException {
        final File localProductDir = getLocalDirForProduct(manifestoProduct);

        // The product directory is made here before tar runs, because tar -C needs its target
        // directory to exist.
        downloadIfNeeded(localProductDir, (downloadFile) -> {
            log.info("Downloading product:{}", manifestoProduct);

            if (!downloadFile.mkdirs()) {
                throw new IOException("Cannot create '" + downloadFile + "'");
            }

            // The whole remote product directory is streamed as one compressed archive and
            // unpacked inside the temporary directory. After the rename, its contents sit directly
            // under downloadDir/<name>/<version>.
            return compressedDownload(getRemotePathForProduct(manifestoProduct), downloadFile.getPath());
        });

        return localProductDir;
    }

    /**
     * Downloads a plug-in
     * 
     * @param manifestoPlugin the plug-in to download
     * @return the local path to the plug-in file
     */
    public File downloadPlugin(final ManifestoPlugin manifestoPlugin) throws IOException {
        final File localPluginFile = getLocalFileForPlugin(manifestoPlugin);

        // Plugins skip directory creation: scp writes the jar directly to the temporary file path.
        downloadIfNeeded(localPluginFile, (downloadFile) -> {
            log.info("Downloading plugin:{}", manifestoPlugin);

            return download(getRemotePathForPlugin(manifestoPlugin), downloadFile.getPath());
        });

        return localPluginFile;
    }

    /**
     * Cleans up any files that were not downloaded this round
     */
    public void cleanup() throws IOException {
        // Call this only after all downloads of the round have finished. Anything not recorded by
        // then is deleted, including the download directory itself when nothing under it was kept.
        cleanup(downloadDir);
    }

    /**
     * Walks the tree depth first and returns whether this file should be kept. A recorded path is
     * kept whole, without looking inside it. Any other directory is kept only if at least one
     * child is kept, and it is deleted otherwise. For example, with only "p/1.0" recorded, "p/0.9"
     * is deleted, "p/1.0" stays and "p" stays because its child does.
     */
    private boolean cleanup(final File file) throws IOException {
        
        if (currentPaths.contains(file.getCanonicalPath())) {
            return true;
        }

        boolean keep = false;

        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                // The recursive call comes first in the expression so that every child is visited
                // even after keep becomes true.
                keep = cleanup(child) || keep;
            }
        }

        // Children are handled before the parent, so a directory being deleted is already empty,
        // which File.delete requires.
        if (!keep && !file.delete()) {
            throw new IOException("Failed to remove stale downloads at '" + file + "'");
        }

        return keep;
    }

    private String getRemotePathForProduct(final ManifestoProduct product) {
        final String name = product.getName();
        final String version = product.getVersion();

        // For example, product "p" at version "1.0" maps to "/sw/ondemand/p/p-1.0/".
        return BASE_DIR + name + "/" + name + "-" + version + "/";
    }

    private File getLocalDirForProduct(final ManifestoProduct product) {
        final File productDir = new File(downloadDir, product.getName());

        // For the same example, the local directory is downloadDir/p/1.0, one folder per product
        // and version.
        return new File(productDir, product.getVersion());
    }

    private String getRemotePathForPlugin(final ManifestoPlugin plugin) {
        // For example, artifact "a" at version "2" maps to "/sw/ondemand/plugins/a/a-2.jar", and
        // the local copy is pluginsDir/a-2.jar.
        return PLUGIN_PATH + plugin.getArtifactName() + "/" + getArchiveNameForPlugin(plugin);
    }

    private File getLocalFileForPlugin(final ManifestoPlugin plugin) {
        return new File(pluginsDir, getArchiveNameForPlugin(plugin));
    }

    private String getArchiveNameForPlugin(final ManifestoPlugin plugin) {
        return plugin.getArtifactName() + "-" + plugin.getVersion() + ".jar";
    }

    private void downloadIfNeeded(final File localFile, final Downloader downloader) throws IOException {
        final String canonicalPath = localFile.getCanonicalPath();

        // Only whether the path exists is checked, not what it contains. This holds because
        // incomplete downloads never get the final name.
        if (localFile.exists()) {
            // Already downloaded the requested file, keep using those
            log.info("Keeping prior download of '" + localFile + "'");

            currentPaths.add(canonicalPath);
        } else {
            // Download into a temporary sibling first, then rename into place
            final File downloadFile = new File(localFile.getParentFile(), localFile.getName() + ".downloading");

            // Delete anything leftover
            FileSystemUtils.deleteRecursively(downloadFile);

            // When the downloader fails, the leftover ".downloading" file is left in place and is
            // not recorded, so cleanup removes it. The next call also deletes it before trying
            // again.
            if (downloader.download(downloadFile)) {
                if (!downloadFile.renameTo(localFile)) {
                    throw new IOException("Cannot rename '" + downloadFile + "' to '" + localFile + "'");
                }

                log.info("Downloaded '" + localFile + "'");

                currentPaths.add(canonicalPath);
            }
        }
    }

    private boolean compressedDownload(final String remotePath, final String localPath) {
        
        // The quoting is nested. The inner shellQuote protects the remote path from the remote
        // shell, and the outer one passes the whole remote command through the local bash as a
        // single ssh argument.
        final String command = MessageFormat.format("ssh {0} {1} | tar -C {2} -xzf -", shellQuote(unicornServer),
                shellQuote("cd " + shellQuote(remotePath) + " && tar -czf - ."), shellQuote(localPath));
        
        // Bash is needed here because the command is a pipeline from ssh into tar, which a plain
        // ProcessBuilder argument list cannot express.
        final String[] cmdArr = {"/bin/bash", "-c", command};
        log.debug("Running command:'{}'", String.join(" ", cmdArr));
        
        return runCommand(cmdArr);
    }

    // Wraps a value in single quotes so the shell takes it literally
    private static String shellQuote(final String value) {
        // Each embedded single quote closes the quoted string, adds a double-quoted quote and
        // reopens it. For example, it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private boolean download(final String remotePath, final String localPath) {

        // scp runs without a local shell, and -s keeps it on the SFTP protocol, which sends the
        // remote path as it is instead of through the remote shell, so no quoting is needed.
        final String[] cmdArr = {"scp", "-s", unicornServer + ":" + remotePath, localPath};

        return runCommand(cmdArr);
    }


    private boolean runCommand(final String... cmdArr) {

        try {
            // inheritIO sends the command's output to this process's console, and waitFor blocks
            // until the command exits.
            final int exitCode = new ProcessBuilder().inheritIO().command(cmdArr).start().waitFor();

            return updateExitCode(exitCode, String.join(" ", cmdArr));
        } catch (final Exception e) {
            // An exception while starting or waiting counts the same as a nonzero exit: the exit
            // code is set to 1 and false is returned.
            setErrorExitCode(String.join(" ", cmdArr));
            log.error("Failed to execute command:'{}', with exception:", cmdArr, e);
            return false;
        }
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }

    private void setErrorExitCode(final String command) {
       updateExitCode(1, command);
    }

    /**
     * Returns true only for exit code 0. Any other code is logged with the command and recorded as
     * 1, whatever its value.
     */
    private boolean updateExitCode(final int code, final String command) {
        if (0 != code) {
            log.error("There was a problem while trying to run a command {}, the exit code is {}", command, code);
            exitCode = 1;
            return false;
        }

        return true;
    }
}
