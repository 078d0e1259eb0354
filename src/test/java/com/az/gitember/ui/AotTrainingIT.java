/*
 * Launches the packaged jar as a child JVM, using a home folder under the test's temporary folder
 * and the hidden flag, and checks two ways of building an AOT cache. In the first, a training run
 * is given a repository on the command line. In the second, a normal launch trains in the
 * background on the repository recorded in the settings. The child's output goes to one log file,
 * and the first test reads it for the opening line.
 */
package com.az.gitember.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.az.gitember.data.Project;
import com.az.gitember.service.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AOT training of the packaged jar, run hidden on this JDK (25) with a throw-away home. */
class AotTrainingIT {

    private static final String JAR = "target/git-client.jar";

    @TempDir
    Path tmp;

    private Process launch(String... args) throws Exception {
        // The child runs on the same java launcher as the test, and user.home is redirected so its
        // settings file lands in the temporary folder.
        var cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + tmp.resolve("home"), "-Dgitember.aot.hidden=true"));
        cmd.addAll(List.of(args));
        // Error output is merged into the same file, so one log holds all the child printed; each
        // launch in a test truncates and rewrites it.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("out.log").toFile()).start();
    }

    @Test
    void trainingRunOpensTheRepositoryExitsAndLeavesAUsableCache() throws Exception {
        var repo = OpenRepositoryTest.repository(tmp.resolve("repo"), "first");
        var cache = tmp.resolve("app.aot");
        // With AOTCacheOutput, the cache is written as the run ends, so the run has to exit on its
        // own, with status zero, within the wait below.
        var run = launch("-XX:AOTCacheOutput=" + cache, "-jar", JAR, "--aot-train", repo);

        assertTrue(run.waitFor(2, TimeUnit.MINUTES));
        assertEquals(0, run.exitValue());
        assertTrue(Files.readString(tmp.resolve("out.log")).contains("opening " + repo));
        // with AOTMode=on the JVM refuses to start on a cache it cannot use
        assertEquals(0, launch("-XX:AOTCache=" + cache, "-XX:AOTMode=on", "-cp", JAR, "-version").waitFor());
    }

    @Test
    void backgroundTrainingBuildsTheCacheOnTheKnownRepository() throws Exception {
        var repo = OpenRepositoryTest.repository(tmp.resolve("repo"), "first");
        // The settings are written in this process under the same home the child gets, so the
        // child finds this repository as its one known project.
        System.setProperty("user.home", tmp.resolve("home").toString());
        Context.loadSettings();
        Context.getSettings().getProjects().add(new Project(repo, new Date()));
        Context.saveSettings();
        var cache = tmp.resolve("aot/app.aot");
        var app = launch("-XX:AOTCache=" + cache, "-Dgitember.aot.autotrain=true", "-jar", JAR);
        try {
            var stamp = Path.of(cache + ".stamp");
            // Polls every half second, at most 240 times or about two minutes, for the stamp
            // beside the cache; on timeout the loop just ends and the checks below fail.
            for (var i = 0; i < 240 && !Files.exists(stamp); i++) {
                Thread.sleep(500);
            }
            assertTrue(Files.exists(cache));
            assertTrue(Files.readString(Path.of(cache + ".log")).contains("opening " + repo));
        } finally {
            // The launched app keeps running, so it is destroyed and awaited even when a check
            // fails.
            app.destroy();
            app.waitFor();
        }
    }
}
