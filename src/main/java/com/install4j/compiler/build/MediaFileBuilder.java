/*
 * Assembles finished media files and keeps the per-build records used to describe them.
 * createMediaFile registers each output once by canonical path and adds its update-descriptor
 * entries, checksums and output records. buildMediaFile copies the temporary installer to its
 * target, copies the content files, and moves files already shipped by an earlier media file into
 * a shared "common_files.dat" directory. contentFilesByKey, fileInfos and cleanupPending carry
 * state from one media file to the next, so the order of buildMediaFile calls decides which media
 * file owns a shared file. The public mutators are synchronized because media sets may be built
 * concurrently.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.FileChecksums.PackedFileInfo;
import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.compiler.BuildType;
import com.install4j.compiler.BuildSettings;
import com.install4j.compiler.ContentFile;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.UpdateDescriptorWriter;
import com.install4j.compiler.macos.MacosSingleBundleCompiler;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class MediaFileBuilder {
    
    /**
     * Used by formatSize to print megabytes with one decimal place.
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("#0.0");

    /**
     * Content files already written by earlier buildMediaFile calls, grouped by cache key. Once
     * findDuplicate finds a match, the group becomes an immutable single-element list pinned to
     * the first file.
     */
    private Map<String, List<ContentFile>> contentFilesByKey = new HashMap<String, List<ContentFile>>();
    /**
     * Canonical paths of media files passed to createMediaFile, used to reject a second creation
     * of the same output.
     */
    private Set<String> createdFileNames = new HashSet<String>();
    /**
     * Checksum info keyed by plain file name and sorted by that name; entries are added for media
     * files and content files and re-keyed when a file moves to the common directory.
     */
    private SortedMap<String, PackedFileInfo> fileInfos = new TreeMap<String, PackedFileInfo>();
    private List<UpdateDescriptorWriter.DescriptorEntry> mediaFiles = new ArrayList<UpdateDescriptorWriter.DescriptorEntry>();
    private List<MediaBuilder.OutputEntry> mediaFileRecords = new ArrayList<MediaBuilder.OutputEntry>();
    /**
     * True until the common files directory has been cleaned once, so files moved there for
     * earlier media files are not wiped by later ones.
     */
    private boolean cleanupPending = true;

    /**
     * Throws BuildException when the same canonical path is passed twice. The logger must be a
     * ThrottledProgressMonitor or the cast fails.
     */
    public synchronized void createMediaFile(MediaSetCompiler mediaSetCompiler, File f) throws IOException, InterruptedException, BuildException {
        if (!createdFileNames.add(f.getCanonicalPath())) {
            throw new BuildException("Media file " + f.getCanonicalPath() + " has already been created.");
        }
        ((CompilerProgress.ThrottledProgressMonitor) mediaSetCompiler.getLogger()).setBuffering(false);
        MediaBuilder context = mediaSetCompiler.getContext();
        BuildSettings buildSettings = context.getBuildOptions();
        ProjectConfig projectConfig = context.getProjectConfig();
        InstallerConfigBase installerConfig = mediaSetCompiler.getProject();
        File outputDirectory = mediaSetCompiler.getOutputDirectory();
        // A test installer is run and then finalized, and it gets no checksums, descriptor entries
        // or output records.
        final boolean createTestInstaller = buildSettings.getBuildType() == BuildType.TEST_INSTALLER;
        if (createTestInstaller) {
            InstallerTest.runMediaTest(f, mediaSetCompiler);
            mediaSetCompiler.afterCompile();
        }
        // The output directory is deleted after any test run, so the test must happen first.
        if (!buildSettings.isKeepTempDir()) {
            FileUtil.deleteRecursively(outputDirectory);
        }
        if (!createTestInstaller) {
            PackedFileInfo packedFileInfo = null;
            if (projectConfig.getTemplates().isCreateChecksums()) {
                packedFileInfo = mediaSetCompiler.createPackedFileInfo();
                fileInfos.put(f.getName(), packedFileInfo);
            }
            ArchiveInputFilter archiveFilter = mediaSetCompiler.getJreBundle();
            // The JRE bundle's file name becomes the signature file name of the entry, and an
            // empty string is used when no bundle is set.
            String signatureChecksum = archiveFilter != null ? archiveFilter.getFile().getName() : "";
            // Digests are passed only when checksums were created and the matching digest type is
            // enabled; otherwise null is passed.
            UpdateDescriptorWriter.DescriptorEntry descriptorEntry = createMediaFileEntry(installerConfig, mediaSetCompiler, f, signatureChecksum, installerConfig.getDisplayedId(),
                    context.isMd5SumsEnabled() && packedFileInfo != null ? packedFileInfo.getMd5() : null,
                    context.isSha256SumsEnabled() && packedFileInfo != null ? packedFileInfo.getSha256() : null);
            mediaFiles.add(descriptorEntry);
            mediaFileRecords.add(new MediaBuilder.OutputEntry(installerConfig, f));

            // Each comma-separated legacy ID adds another entry built from the same descriptor, so
            // "a, b" adds two extra entries with targets "a" and "b".
            if (installerConfig.isUseLegacyMediaFileIds()) {
                for (String s : installerConfig.getLegacyMediaFileIds().split(",")) {
                    mediaFiles.add(descriptorEntry.withTargetMediaFileId(s.trim()));
                }
            }
        }
    }

    /**
     * Moves the earlier copy of each duplicated content file into targetRoot/common_files.dat as
     * "common_files.<cacheKey>.dat". If that copy is already gone because an earlier call moved
     * it, the file is only logged.
     */
    private void copyCommonFiles(File targetRoot, List<ContentFile> commonFiles, MediaSetCompiler mediaSetCompiler) throws IOException, InterruptedException {
        Logger logger = mediaSetCompiler.getLogger();

        File commonFilesDir = new File(targetRoot, "common_files.dat");
        if (!commonFiles.isEmpty()) {
            commonFilesDir.mkdir();
            // The directory is cleaned only on the first call that has common files; later calls
            // add to it.
            if (cleanupPending) {
                FileUtil.cleanDirectory(commonFilesDir);
                cleanupPending = false;
            }
            logger.info("Using common content files from " + ConsoleFormatter.error(commonFilesDir.getName()) + ":");
        }
        logger.setStatus("  ");
        for (ContentFile contentFile : commonFiles) {
            File sourceDir = new File(targetRoot, contentFile.getDirectoryName());
            File srcFile = new File(sourceDir, contentFile.getFile().getName());
            File commonFilesFile = new File(commonFilesDir, "common_files." + contentFile.getCacheKey() + ".dat");
            if (srcFile.exists()) {
                if (mediaSetCompiler.getContext().getProjectConfig().getTemplates().isCreateChecksums()) {
                    // if a file is used in common files, we can remove the info
                    // from the original location
                    fileInfos.put(commonFilesFile.getName(), fileInfos.remove(srcFile.getName()));
                }
                FileUtil.moveFile(srcFile, commonFilesFile);
            }
            logger.info(ConsoleFormatter.error(commonFilesFile.getName()));
            // File.delete fails on a non-empty directory, so this removes the source directory
            // only when the move left it empty.
            if (sourceDir.isDirectory()) {
                // remove the directory if it is empty
                sourceDir.delete();
            }
        }
        if (!commonFiles.isEmpty()) {
            logger.info("");
        }
        logger.end();
    }

    /**
     * Copies the content files not found elsewhere into the media file's data directory. When
     * checksums are enabled, each file is hashed from its source before the copy.
     */
    private void copyContentFiles(File targetRoot, MediaSetCompiler mediaSetCompiler, List<ContentFile> distinctContentFiles, List<ContentFile> commonFiles, MediaBuilder.ProgressListener progressListener) throws IOException, InterruptedException {
        Logger logger = mediaSetCompiler.getLogger();
        File target = new File(targetRoot, mediaSetCompiler.getDataFileName());
        // The data directory is cleaned only when something will be copied into it. When
        // everything went to common files, a stale data directory is deleted, and when both lists
        // are empty it is left as it is.
        if (!distinctContentFiles.isEmpty()) {
            target.mkdir();
            FileUtil.cleanDirectory(target);
            logger.info("Copying content files to " + ConsoleFormatter.error(target.getName()) + ":");
            // Launcher options mean the installer fetches these files from the download URL, so
            // the user is told to publish them there.
            if (mediaSetCompiler.hasLauncherOptions()) {
                logger.info("");
                logger.info(ConsoleFormatter.underline("Important:") + " Please make sure that the following files can be downloaded from ");
                logger.info("");
                logger.info("    " + ConsoleFormatter.highlight(mediaSetCompiler.getProject().getDownloadUrl(true)));
                logger.info("");
            }
        } else if (!commonFiles.isEmpty()) {
            FileUtil.deleteRecursively(target);
        }
        logger.setStatus("  ");
        for (ContentFile contentFile : distinctContentFiles) {
            File file = contentFile.getFile();
            MediaBuilder buildContext = mediaSetCompiler.getContext();
            if (buildContext.getProjectConfig().getTemplates().isCreateChecksums()) {
                fileInfos.put(file.getName(), PackedFileInfo.create(file, buildContext.isMd5SumsEnabled(), buildContext.isSha256SumsEnabled()));
            }
            FileUtil.copyFile(file, new File(target, file.getName()), progressListener);
            logger.info(ConsoleFormatter.error(file.getName()));
        }
        if (!distinctContentFiles.isEmpty()) {
            logger.info("");
        }
        logger.end();
    }

    /**
     * Dedupes, copies and logs one media file. Common files are moved, not copied, so progress
     * counts only the temp file plus the remaining content files and fills the last tenth (0.9 to
     * 1) of progressRange.
     */
    public synchronized void buildMediaFile(MediaSetCompiler mediaSetCompiler, File tempFile, File targetFile, ProgressRange progressRange, File targetDir) throws IOException, InterruptedException {
        // copy the temp file to the target location
        List<ContentFile> distinctContentFiles = new ArrayList<ContentFile>(mediaSetCompiler.getMediaEntries());

        List<ContentFile> commonFiles = new ArrayList<ContentFile>();
        // deduplicateContentFiles shrinks distinctContentFiles in place, so the copy steps below
        // only see files not already written.
        long totalProgress = tempFile.length() + deduplicateContentFiles(distinctContentFiles, commonFiles);
        MediaBuilder.ProgressListener progressListener = mediaSetCompiler.getContext().newProgressListener(totalProgress, mediaSetCompiler.getLogger(), new ProgressRange(.9f, 1f, progressRange));
        FileUtil.copyFile(tempFile, targetFile, progressListener);
        copyContentFiles(targetDir, mediaSetCompiler, distinctContentFiles, commonFiles, progressListener);
        // Runs after copyContentFiles so checksum entries recorded there exist before files are
        // re-keyed to the common directory.
        copyCommonFiles(targetDir, commonFiles, mediaSetCompiler);

        // A clickable path is printed only for a Windows .exe or a Unix (not macOS) .sh, when the
        // application supports hyperlinks.
        if (Install4JApplication.getInstance().isHyperlinkSupported() && ((Util.isWindows() && targetFile.getName().endsWith(".exe"))
                || (!Util.isWindows() && !Util.isMacOS()
                && targetFile.getName().endsWith(".sh")))) {
            // print an url for the file
            mediaSetCompiler.getLogger().info("The name of the media file is " + ConsoleFormatter.colorize(targetFile.getCanonicalPath(), targetFile.getName().trim()) + " (click to execute)");
        } else {
            mediaSetCompiler.getLogger().info("The name of the media file is " + ConsoleFormatter.error(targetFile.getName()) + ".");
        }
        mediaSetCompiler.getLogger().info("The size of the media file is " + formatSize(targetFile.length()));

        // Registering happens last, so the next media file can find this one's content files as
        // duplicates.
        for (ContentFile contentFile : distinctContentFiles) {
            List<ContentFile> list = contentFilesByKey.computeIfAbsent(contentFile.getCacheKey(), s -> new ArrayList<ContentFile>());
            try {
                // there may be content files that are unequal but have the same cache key
                // when later dealing with common files, we want to test whether files are really the same
                list.add(contentFile);
            } catch (UnsupportedOperationException ignored) {}
        }
    }

    /**
     * Moves each entry with an earlier match out of distinctContentFiles, adding that earlier file
     * to commonFiles, and returns the byte total of the entries kept. For example, a new 10 MB
     * file plus a file matching an earlier one returns 10 MB, and the earlier file goes to
     * commonFiles.
     */
    private long deduplicateContentFiles(List<ContentFile> distinctContentFiles, List<ContentFile> commonFiles) {
        long totalProgress = 0;
        for (Iterator<ContentFile> it = distinctContentFiles.iterator(); it.hasNext(); ) {
            ContentFile file = it.next();
            final ContentFile firstFile = findDuplicate(file);
            if (firstFile != null) {
                commonFiles.add(firstFile);
                it.remove();
            } else {
                totalProgress += file.getFile().length();
            }
        }
        return totalProgress;
    }

    /**
     * Checks files with the same cache key using isSameFile and returns the first match, or null
     * when the key is unknown or nothing matches.
     */
    private ContentFile findDuplicate(ContentFile file) {
        final List<ContentFile> previousFiles = contentFilesByKey.get(file.getCacheKey());
        if (previousFiles != null) {
            for (ContentFile previousFile : previousFiles) {
                if (previousFile.isSameFile(file)) {
                    // make sure we hang on to the first file
                    contentFilesByKey.put(file.getCacheKey(), Collections.singletonList(previousFile));
                    return previousFile;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, including the extra legacy-ID entries.
     */
    public List<UpdateDescriptorWriter.DescriptorEntry> getMediaFiles() {
        return mediaFiles;
    }

    public List<MediaBuilder.OutputEntry> getMediaFileRecords() {
        return mediaFileRecords;
    }

    public SortedMap<String, PackedFileInfo> getFileInfos() {
        return fileInfos;
    }

    /**
     * Uses integer division for the MB test. 5242880 bytes gives "5.0 MB", 500000 bytes gives "488
     * KB", and anything under 1024 bytes gives "0 KB".
     */
    public static String formatSize(long size) {
        if (size / 1024 / 1024 > 0) {
            return sizeFormat.format((1d * size) / 1024 / 1024) + " MB";
        }
        else {
            return size / 1024 + " KB";
        }
    }

    /**
     * The displayed ID fills both ID slots. The two boolean flags record whether the compiler is a
     * MediaCompiler or a MacosSingleBundleCompiler.
     */
    private static UpdateDescriptorWriter.DescriptorEntry createMediaFileEntry(InstallerConfigBase project, MediaSetCompiler mediaSetCompiler, File targetFile, String sigFileName, String displayedId, String md5, String sha256) throws IOException {
        ProjectConfig projectConfig = mediaSetCompiler.getContext().getProjectConfig();
        return new UpdateDescriptorWriter.DescriptorEntry(
                displayedId,
                displayedId,
                sigFileName,
                targetFile.length(),
                targetFile.getName(),
                projectConfig.getTemplates().getVersion(true),
                md5, sha256, projectConfig.getTemplates().getEffectiveMinJavaVersion(),
                (mediaSetCompiler instanceof MediaCompiler), mediaSetCompiler instanceof MacosSingleBundleCompiler, project.getFileList(),
                projectConfig.getMedia().getAutoUpdateOptions(),
                projectConfig);
    }

    /**
     * Replaces the recorded checksum for fileName and pushes it with totalSize into every
     * descriptor entry whose file name matches.
     */
    public synchronized void updateFileInfo(@NotNull String fileName, @NotNull PackedFileInfo fileInfo, long totalSize) {
        fileInfos.put(fileName, fileInfo);
        mediaFiles.stream().filter(descriptorEntry -> Objects.equals(descriptorEntry.getFileName(), fileName)).forEach(descriptorEntry -> descriptorEntry.setChecksums(fileInfo, totalSize));
    }
}
