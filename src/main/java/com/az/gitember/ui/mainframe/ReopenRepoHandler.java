package com.az.gitember.ui.mainframe;

import com.az.gitember.data.Project;
import com.az.gitember.service.Context;
import com.az.gitember.ui.MainFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;

/**
 * Opens a project's repository: records it as the most recently opened one, makes it the
 * active project and shows its commits in the main window.
 */
public final class ReopenRepoHandler implements Consumer<Project> {

    private static final Logger log = Logger.getLogger(ReopenRepoHandler.class.getName());

    private final MainFrame frame;

    public ReopenRepoHandler(MainFrame frame) {
        this.frame = frame;
    }

    @Override
    public void accept(Project project) {
        var folder = project.getProjectHomeFolder();
        var lines = new ArrayList<String>();
        try (var git = Git.open(new File(folder))) {
            // a repository without commits has no HEAD to read the log from
            if (git.getRepository().resolve(Constants.HEAD) != null) {
                for (var commit : git.log().call()) {
                    lines.add(commit.abbreviate(7).name() + "  " + commit.getAuthorIdent().getName()
                            + "  " + commit.getShortMessage());
                }
            }
            var projects = Context.getSettings().getProjects();
            // a known folder moves to the front with the new date
            projects.removeIf(p -> p.getProjectHomeFolder().equals(folder));
            projects.add(0, project);
            Context.saveSettings();
        } catch (IOException | GitAPIException e) {
            // a folder that is no repository fails at Git.open, before anything changes
            log.log(Level.INFO, "Cannot open " + folder, e);
            JOptionPane.showMessageDialog(frame, "Cannot open " + folder + ":\n" + e.getMessage(),
                    "Open repository", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Context.setActiveProject(project);
        frame.showRepository(folder, lines);
        frame.updateMenu();
    }
}
