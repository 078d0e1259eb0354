/*
 * Drives ReopenRepoHandler against real repositories built with JGit in a temporary folder. The
 * tests check the window title and commit list, the active project in Context, and the settings
 * file read back as if after a restart. Context keeps its state in static fields shared across
 * tests, so each test first points user.home at a fresh folder and reloads the settings, starting
 * with no known project.
 */
package com.az.gitember.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.az.gitember.data.Project;
import com.az.gitember.service.Context;
import com.az.gitember.ui.mainframe.ReopenRepoHandler;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening a repository, and the menu of known ones after a restart. */
class OpenRepositoryTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void throwAwayHome() throws Exception {
        System.setProperty("user.home", tmp.resolve("home").toString());
        Context.loadSettings();
    }

    /** Makes a repository in the folder with one commit a message, and gives its path. */
    static String repository(Path folder, String... messages) throws Exception {
        try (var git = Git.init().setDirectory(folder.toFile()).call()) {
            for (var message : messages) {
                // A fixed author makes each commit line predictable, as the short id, then "Ann",
                // then the message, joined by two spaces.
                git.commit().setMessage(message).setAuthor("Ann", "ann@example.com").call();
            }
        }
        return folder.toString();
    }

    @Test
    void openedRepositoryIsShownAndHeadsTheMenuAfterRestart() throws Exception {
        var folder = repository(tmp.resolve("repo"), "first", "second");
        var frame = new MainFrame();
        var project = new Project(folder, new Date());
        new ReopenRepoHandler(frame).accept(project);

        assertSame(project, Context.getActiveProject());
        assertTrue(frame.getTitle().contains(folder));
        assertEquals(2, frame.commits.size());
        // The log lists newest first, so the head of the list is the "second" commit.
        assertTrue(frame.commits.get(0).endsWith("Ann  second"));
        // a restart reads the settings back from their file
        Context.loadSettings();
        // Item 0 is "Open repository…" and item 1 the separator, so item 2 is the most recent
        // known project.
        assertEquals(folder, new MainFrame().repositoryMenu.getItem(2).getText());
    }

    @Test
    void reopenedFolderMovesToTheFrontOnceAndANonRepositoryChangesNothing() throws Exception {
        var first = repository(tmp.resolve("a"), "a");
        var second = repository(tmp.resolve("b"), "b1", "b2");
        var frame = new MainFrame();
        var handler = new ReopenRepoHandler(frame);
        handler.accept(new Project(first, new Date()));
        handler.accept(new Project(second, new Date()));
        var reopened = new Project(first, new Date());
        // Reopening the first folder drops its old entry and puts this new Project in front,
        // leaving two entries.
        handler.accept(reopened);
        // closes the message dialog that the folder without repository brings up
        var closer = new Timer(100, e -> {
            for (var window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    window.dispose();
                }
            }
        });
        closer.start();
        // The temporary folder itself holds no repository, so Git.open fails and the handler
        // changes nothing.
        handler.accept(new Project(tmp.toString(), new Date()));
        closer.stop();

        assertSame(reopened, Context.getActiveProject());
        // The single commit of the first repository is still shown, because the failed open did
        // not replace it.
        assertEquals(1, frame.commits.size());
        Context.loadSettings();
        // Most recent first: first, then second, each once, and no entry for the failed folder.
        assertEquals(List.of(first, second), Context.getSettings().getProjects().stream()
                .map(Project::getProjectHomeFolder).toList());
    }
}
