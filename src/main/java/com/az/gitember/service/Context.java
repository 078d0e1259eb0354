package com.az.gitember.service;

import com.az.gitember.data.Project;
import com.az.gitember.data.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

/**
 * The program's state: the settings and the active project.
 *
 * <p>The settings file holds one known project a line, as "millis folder". It lives under
 * {@code user.home}, which the AOT training run points at a throw-away folder.</p>
 */
public final class Context {

    private static Settings settings;
    private static Project activeProject;

    private Context() {
    }

    /** Null until {@link #loadSettings()} has run. */
    public static Settings getSettings() {
        return settings;
    }

    public static Project getActiveProject() {
        return activeProject;
    }

    public static void setActiveProject(Project project) {
        activeProject = project;
    }

    /** Reads the settings file; before the first save there is none, and no project is known. */
    public static void loadSettings() throws IOException {
        var loaded = new Settings();
        var file = settingsFile();
        if (Files.exists(file)) {
            for (var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // the folder, which may hold spaces, is all that follows the first one
                var space = line.indexOf(' ');
                loaded.getProjects().add(new Project(line.substring(space + 1),
                        new Date(Long.parseLong(line.substring(0, space)))));
            }
        }
        settings = loaded;
    }

    public static void saveSettings() throws IOException {
        var lines = new ArrayList<String>();
        for (var p : settings.getProjects()) {
            lines.add(p.getOpenTime().getTime() + " " + p.getProjectHomeFolder());
        }
        var file = settingsFile();
        Files.createDirectories(file.getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private static Path settingsFile() {
        return Path.of(System.getProperty("user.home"), ".git-client", "settings.txt");
    }
}
