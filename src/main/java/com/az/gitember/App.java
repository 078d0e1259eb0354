package com.az.gitember;

import com.az.gitember.service.Context;
import com.az.gitember.ui.MainFrame;

import java.io.IOException;

import javax.swing.SwingUtilities;

/** The start: loads the settings and opens the main window. */
public final class App {

    private App() {
    }

    public static void main(String[] args) throws IOException {
        Context.loadSettings();
        SwingUtilities.invokeLater(() -> {
            var frame = new MainFrame();
            if (AotTraining.isHidden()) {
                // a displayable frame keeps the event thread, and so the run, alive while unseen
                frame.addNotify();
            } else {
                frame.setVisible(true);
            }
            if (AotTraining.isRequested(args)) {
                AotTraining.start(frame, args);
            } else {
                AotTraining.scheduleBackgroundTraining();
            }
        });
    }
}
