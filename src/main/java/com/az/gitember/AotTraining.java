package com.az.gitember;

import com.az.gitember.data.Project;
import com.az.gitember.service.Context;
import com.az.gitember.ui.MainFrame;
import com.az.gitember.ui.mainframe.ReopenRepoHandler;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

/**
 * Generates the {@code -XX:AOTCache} cache automatically.
 *
 * <p>The cache is recorded by a separate training run, which the application launches
 * itself. The training run runs hidden and briefly. It carries no cache option, so
 * starting it cannot recursively start another training run.</p>
 */
final class AotTraining {

    static final String ARG = "--aot-train";

    /** Opt-in: build the cache in the background when it is missing or stale. */
    private static final String PROP_AUTOTRAIN = "gitember.aot.autotrain";
    /** Set for the training run: the main frame stays hidden, the app exits after a while. */
    private static final String PROP_HIDDEN = "gitember.aot.hidden";
    private static final String OPT_CACHE = "-XX:AOTCache=";
    private static final Logger log = Logger.getLogger(AotTraining.class.getName());

    /** How long the training run stays in the repository view. */
    private static final int RUN_MILLIS = 15_000;
    /** Delay after startup before the background training run is launched. */
    private static final int BACKGROUND_DELAY_MILLIS = 20_000;
    private static final long BACKGROUND_TIMEOUT_MILLIS = 5 * 60_000L;
    private static final long SHUTDOWN_WAIT_MILLIS = 60_000L;

    private AotTraining() {
    }

    static boolean isRequested(String[] args) {
        // The flag is recognised only as the first argument.
        return args.length > 0 && ARG.equals(args[0]);
    }

    static boolean isHidden() {
        return Boolean.getBoolean(PROP_HIDDEN);
    }

    /**
     * Opens the repository given on the command line (if any) and exits after a while.
     *
     * @param args the original command line; args[1] is the repository to train on
     */
    static void start(MainFrame frame, String[] args) {
        // A folder counts as a repository only if it contains a .git entry.
        if (args.length > 1 && new File(args[1], ".git").exists()) {
            var folder = new File(args[1]).getAbsolutePath();
            log.info("AOT training: opening " + folder);
            new ReopenRepoHandler(frame).accept(new Project(folder, new Date()));
        } else {
            log.info("AOT training: no repository given, training startup only");
        }
        var exitTimer = new Timer(RUN_MILLIS, e -> {
            log.info("AOT training: done, exiting");
            // Exit code 0 is what train() requires before it accepts the cache output.
            System.exit(0);
        });
        exitTimer.setRepeats(false);
        exitTimer.start();
    }

    /**
     * Rebuilds the cache in the background when it is missing or its fingerprint
     * (VM version, JVM flags and class path entries) has changed. Every failure
     * leaves the app running un-cached.
     */
    static void scheduleBackgroundTraining() {
        if (!Boolean.getBoolean(PROP_AUTOTRAIN)) {
            return;
        }
        var jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        var cache = jvmArgs.stream()
                .filter(a -> a.startsWith(OPT_CACHE))
                .map(a -> a.substring(OPT_CACHE.length()))
                // the later -XX:AOTCache= wins
                .reduce((first, last) -> last)
                .filter(p -> !p.contains("$")) // unexpanded placeholders: nothing to train
                .map(p -> Path.of(p).toAbsolutePath())
                .orElse(null);
        if (cache == null) {
            log.fine("AOT autotrain: no usable " + OPT_CACHE + " option");
            return;
        }
        // AOT options and the autotrain flag are not passed on to the training run;
        // the class path is given separately
        var trainingArgs = jvmArgs.stream()
                .filter(a -> !a.startsWith("-XX:AOT")
                        && !a.startsWith("-D" + PROP_AUTOTRAIN)
                        && !a.startsWith("-Djava.class.path="))
                .toList();
        var fingerprint = fingerprint(trainingArgs);
        var stamp = sibling(cache, ".stamp");
        // readQuietly gives null when no stamp exists, which never equals a fingerprint, so a
        // missing stamp always triggers training.
        if (fingerprint.equals(readQuietly(stamp))) {
            return;
        }
        var t = new Thread(() -> train(cache, stamp, trainingArgs, fingerprint), "aot-training");
        // As a daemon, the thread does not keep the app alive on its own.
        t.setDaemon(true);
        // lowest priority, so the training does not compete with the UI
        t.setPriority(Thread.MIN_PRIORITY);
        var delay = new Timer(BACKGROUND_DELAY_MILLIS, e -> {
            // The hook is registered only once the thread has started. Without it, the daemon
            // thread would be cut off at exit. The join waits at most SHUTDOWN_WAIT_MILLIS.
            t.start();
            // on exit, give a running training some time to finish
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    t.join(SHUTDOWN_WAIT_MILLIS);
                } catch (InterruptedException ignored) {
                }
            }));
        });
        delay.setRepeats(false);
        delay.start();
    }

    private static void train(Path cache, Path stamp, List<String> jvmArgs, String fingerprint) {
        var tmp = sibling(cache, ".tmp");
        Path home = null;
        try {
            Files.createDirectories(cache.getParent());
            // another instance may be training at this very time
            try (var lockChannel = FileChannel.open(sibling(cache, ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                // tryLock returns null when another process holds the lock, so only one instance
                // trains a given cache at a time. The lock is released when the channel closes,
                // and the lock file itself is left in place.
                try (var lock = lockChannel.tryLock()) {
                    if (lock == null) {
                        log.info("AOT autotrain: another instance is training");
                        return;
                    }
                    Files.deleteIfExists(tmp);
                    // the training run uses a throw-away home directory
                    home = Files.createTempDirectory("gitember-aot-home");
                    var cmd = new ArrayList<String>();
                    cmd.add(javaExecutable());
                    cmd.addAll(jvmArgs);
                    cmd.add("-D" + PROP_HIDDEN + "=true");
                    cmd.add("-Duser.home=" + home);
                    cmd.add("-XX:AOTCacheOutput=" + tmp);
                    cmd.add("-cp");
                    cmd.add(System.getProperty("java.class.path"));
                    cmd.add(App.class.getName());
                    cmd.add(ARG);
                    // no repository known: trains JVM and startup anyway
                    cmd.add(Objects.requireNonNullElse(trainingRepository(), "-"));

                    log.info("AOT autotrain: building " + cache);
                    var p = new ProcessBuilder(cmd)
                            .redirectErrorStream(true)
                            .redirectOutput(sibling(cache, ".log").toFile())
                            .start();
                    var finished = p.waitFor(BACKGROUND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    if (!finished) {
                        // The killed run is then reported as failed and stamped like any other
                        // failure.
                        p.destroyForcibly();
                    }
                    // The cache is replaced only after a clean exit with output present, so a
                    // failed or killed run leaves any previous cache untouched. The && order
                    // matters: exitValue would throw on a process that has not finished.
                    if (finished && p.exitValue() == 0 && Files.isRegularFile(tmp)) {
                        Files.move(tmp, cache, StandardCopyOption.REPLACE_EXISTING);
                        log.info("AOT autotrain: cache ready, used from the next start");
                    } else {
                        log.warning("AOT autotrain: training failed, see " + sibling(cache, ".log"));
                    }
                    // even a failure is stamped, so it is not retried on every start
                    Files.writeString(stamp, fingerprint, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "AOT autotrain: cannot build " + cache, e);
        } finally {
            try {
                // Once the move has succeeded this is a no-op. Otherwise it removes partial output
                // after a failure, timeout or exception.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
            }
            deleteQuietly(home);
        }
    }

    /** The active project, else the first known project that still exists. */
    private static String trainingRepository() {
        var active = Context.getActiveProject();
        if (active != null) {
            return active.getProjectHomeFolder();
        }
        // no settings loaded
        if (Context.getSettings() == null) {
            return null;
        }
        return Context.getSettings().getProjects().stream()
                .map(Project::getProjectHomeFolder)
                .filter(f -> f != null && new File(f, ".git").exists())
                .findFirst().orElse(null);
    }

    private static String javaExecutable() {
        var bin = Path.of(System.getProperty("java.home"), "bin");
        // javaw.exe is tried first so the hidden run opens no console window on Windows. Plain
        // "java" covers the other platforms.
        for (var name : new String[]{"javaw.exe", "java.exe", "java"}) {
            if (Files.isRegularFile(bin.resolve(name))) {
                return bin.resolve(name).toString();
            }
        }
        throw new IllegalStateException("no java executable in " + bin);
    }

    /** VM version, flags and the path, size and mtime of every class path entry. */
    private static String fingerprint(List<String> jvmArgs) {
        var sb = new StringBuilder(System.getProperty("java.vm.version"));
        jvmArgs.forEach(a -> sb.append('\n').append(a));
        for (var entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            var f = new File(entry);
            // A missing entry yields length 0 and mtime 0, so it still contributes a stable line.
            // Replacing a jar changes its size or mtime and forces retraining.
            sb.append('\n').append(f.getAbsolutePath())
                    .append(' ').append(f.length())
                    .append(' ').append(f.lastModified());
        }
        return sb.toString();
    }

    private static Path sibling(Path file, String suffix) {
        // For example, "/c/app.aot" with ".stamp" gives "/c/app.aot.stamp" in the same directory.
        return file.resolveSibling(file.getFileName() + suffix);
    }

    private static String readQuietly(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes children before their parent directories, because a non-empty
            // directory cannot be deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
