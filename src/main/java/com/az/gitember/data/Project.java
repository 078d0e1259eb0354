package com.az.gitember.data;

import java.util.Date;

/** A known repository: its folder and when it was last opened. */
public final class Project {

    private final String projectHomeFolder;
    private final Date openTime;

    public Project(String projectHomeFolder, Date openTime) {
        this.projectHomeFolder = projectHomeFolder;
        this.openTime = openTime;
    }

    public String getProjectHomeFolder() {
        return projectHomeFolder;
    }

    public Date getOpenTime() {
        return openTime;
    }
}
