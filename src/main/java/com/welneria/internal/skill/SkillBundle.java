/*
 * Copies a skill folder into a skills directory. install first lists every regular file below the
 * source, then writes each one to the same relative path in the target. Files that decode as UTF-8
 * have their placeholder tokens replaced; all others are copied byte for byte.
 */
package com.welneria.internal.skill;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * An agent skill: a folder of files that is copied into an agent's skills directory. In text files
 * the placeholder tokens are replaced by their values while copying.
 */
public class SkillBundle {
    private final String name;
    private final File skillDir;
    private final String description;
    private final Map<String, String> placeholders;

    public SkillBundle(@NotNull String name, @NotNull File skillDir, @NotNull String description, @NotNull Map<String, String> placeholders) {
        this.name = name;
        this.skillDir = skillDir;
        this.description = description;
        this.placeholders = placeholders;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Copies the skill folder to a folder named like the skill in skillsDir, replacing files that
     * are already there, and returns that folder.
     */
    public File install(File skillsDir) throws IOException {
        Path source = skillDir.toPath();
        // The target folder is only created when the source holds a file, so an empty skill folder
        // returns a path that may not exist.
        Path target = skillsDir.toPath().resolve(name);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // Collected before copying so that the walk is closed; a missing source folder throws
            // NoSuchFileException here.
            files = walk.filter(Files::isRegularFile).toList();
        }
        for (Path file : files) {
            // Resolving the relative path as a string keeps the subfolder layout, so "docs/a.md"
            // lands at target/docs/a.md.
            Path targetFile = target.resolve(source.relativize(file).toString());
            Files.createDirectories(targetFile.getParent());
            byte[] content = Files.readAllBytes(file);
            try {
                // A fresh decoder reports malformed input instead of replacing it, so a single
                // invalid UTF-8 byte makes the file count as binary.
                String text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(content)).toString();
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    // Tokens are replaced in the map's order. For example, with "%NAME%" mapped to
                    // "demo", "Hi %NAME%" becomes "Hi demo"; a value that contains a later token
                    // is replaced again.
                    text = text.replace(entry.getKey(), entry.getValue());
                }
                content = text.getBytes(StandardCharsets.UTF_8);
            } catch (CharacterCodingException e) {
                // binary file, copied as it is
            }
            // Overwrites existing files; files in the target that the source lacks are left in
            // place.
            Files.write(targetFile, content);
        }
        return target.toFile();
    }
}
