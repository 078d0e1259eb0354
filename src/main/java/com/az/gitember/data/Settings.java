package com.az.gitember.data;

import java.util.ArrayList;
import java.util.List;

/** What the program keeps between runs. */
public final class Settings {

    /** The known repositories, most recently opened first. */
    private final List<Project> projects = new ArrayList<>();

    public List<Project> getProjects() {
        return projects;
    }
}
