package com.az.gitember.ui;

import com.az.gitember.data.Project;
import com.az.gitember.service.Context;
import com.az.gitember.ui.mainframe.ReopenRepoHandler;

import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

/** The main window: a menu to open and reopen repositories, and the commits of the open one. */
public final class MainFrame extends JFrame {

    final JMenu repositoryMenu = new JMenu("Repository");
    /** One line a commit of HEAD: short id, author, message. */
    final DefaultListModel<String> commits = new DefaultListModel<>();

    public MainFrame() {
        super("Git client");
        var menuBar = new JMenuBar();
        menuBar.add(repositoryMenu);
        setJMenuBar(menuBar);
        add(new JScrollPane(new JList<>(commits)));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 600);
        updateMenu();
    }

    /** "Open repository…", then the known projects, most recent first. */
    public void updateMenu() {
        repositoryMenu.removeAll();
        var open = new JMenuItem("Open repository…");
        open.addActionListener(e -> {
            var chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                reopen(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        repositoryMenu.add(open);
        repositoryMenu.addSeparator();
        for (var project : Context.getSettings().getProjects()) {
            var item = new JMenuItem(project.getProjectHomeFolder());
            item.addActionListener(e -> reopen(project.getProjectHomeFolder()));
            repositoryMenu.add(item);
        }
    }

    private void reopen(String folder) {
        new ReopenRepoHandler(this).accept(new Project(folder, new Date()));
    }

    /** Shows the repository in the given folder with the lines of its commits. */
    public void showRepository(String folder, List<String> commitLines) {
        setTitle("Git client - " + folder);
        commits.clear();
        commitLines.forEach(commits::addElement);
    }
}
