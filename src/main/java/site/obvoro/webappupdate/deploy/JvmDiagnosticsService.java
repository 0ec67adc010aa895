/*
 * Runs JVM diagnostics against a running application instance through jcmd and manages the
 * diagnostic files it can offer. The thread dump, heap info and class histogram calls all go
 * through jcmd, which resolves the PID via SystemdManager and returns jcmd's text output.
 * recordJfr starts a timed Flight Recorder session and polls until the .jfr file appears.
 * diagnosticFiles scans the app's logs directory and each version directory for matching files.
 * resolveDiagnosticFile hands out only paths from that list, so a user-supplied name never becomes
 * a path directly.
 */
package site.obvoro.webappupdate.deploy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

@Component
public class JvmDiagnosticsService {

    private static final Logger log = LoggerFactory.getLogger(JvmDiagnosticsService.class);
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    private static final long KEEP_MILLIS = Duration.ofHours(1).toMillis();

    private final SystemdManager systemdManager;
    private final ProcessRunner runner;
    private final WebappUpdateProperties properties;

    JvmDiagnosticsService(SystemdManager systemdManager, ProcessRunner runner,
                          WebappUpdateProperties properties) {
        this.systemdManager = systemdManager;
        this.runner = runner;
        this.properties = properties;
    }

    public String threadDump(String appCode, int port) {
        return jcmd(appCode, port, "Thread.print");
    }

    public String gcInfo(String appCode, int port) {
        return jcmd(appCode, port, "GC.heap_info");
    }

    public String classHistogram(String appCode, int port) {
        return jcmd(appCode, port, "GC.class_histogram");
    }

    /**
     * The method is synchronized and blocks for the whole recording, so a second call waits until
     * the first one returns.
     */
    public synchronized Path recordJfr(String appCode, int port, int seconds) {
        long pid = pid(appCode, port);
        Path dir = Path.of(properties.getWorkDir(), "apps", appCode, "jfr");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new DiagnosticsException("创建 JFR 目录失败：" + e.getMessage());
        }
        // This removes only .jfr files older than an hour in this app's jfr directory, just before
        // a new recording is added.
        cleanupOld(dir);
        // Recording length is clamped to the range 5–300 seconds: 2 becomes 5 and 1000 becomes
        // 300.
        int duration = Math.max(5, Math.min(300, seconds));
        Path file = dir.resolve(appCode + "-" + port + "-" + STAMP.format(Instant.now()) + ".jfr");
        // The epoch-millisecond suffix gives each JFR session a distinct name inside the target
        // JVM.
        String name = "webapp-update-" + appCode + "-" + port + "-" + Instant.now().toEpochMilli();
        // jcmd only starts the recording and returns. The 30-second limit covers that start, not
        // the recording itself.
        ProcessRunner.Result result = runner.run(List.of(jcmdBin(), String.valueOf(pid),
                "JFR.start", "name=" + name, "duration=" + duration + "s",
                "filename=" + file, "settings=profile"), Duration.ofSeconds(30));
        if (!result.isOk()) {
            deleteQuietly(file);
            throw new DiagnosticsException("JFR 启动失败：" + result.text());
        }
        // 轮询等待录制结束后文件落盘
        Instant deadline = Instant.now().plusSeconds(duration + 30L);
        while (Instant.now().isBefore(deadline)) {
            if (Files.isRegularFile(file) && sizeOf(file) > 0) {
                log.info("应用 {}@{} JFR 录制完成：{}", appCode, port, file);
                return file;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before giving up, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                deleteQuietly(file);
                throw new DiagnosticsException("JFR 录制被中断");
            }
        }
        deleteQuietly(file);
        throw new DiagnosticsException("JFR 录制超时（" + duration + " 秒）未生成文件");
    }

    public List<DiagnosticFile> diagnosticFiles(String appCode) {
        // Only the logs directory is in this list. Version directories are walked separately
        // below, one level deep.
        List<Path> roots = new ArrayList<>();
        roots.add(Path.of(properties.getWorkDir(), "apps", appCode, "logs"));
        Path versions = Path.of(properties.getWorkDir(), "apps", appCode, "versions");
        List<DiagnosticFile> out = new ArrayList<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.list(root)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    if (isDiagnosticFile(file)) {
                        out.add(toDiagnosticFile(file));
                    }
                }
            } catch (IOException e) {
                log.warn("读取诊断文件失败：{}", e.getMessage());
            }
        }
        if (Files.isDirectory(versions)) {
            try (Stream<Path> dirs = Files.list(versions)) {
                // An IOException while listing any single version directory reaches the outer
                // catch. That ends the scan of the remaining version directories and logs one
                // warning.
                for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            if (isDiagnosticFile(file)) {
                                out.add(toDiagnosticFile(file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("读取版本目录诊断文件失败：{}", e.getMessage());
            }
        }
        // Newest first. When two version directories hold the same name, resolveDiagnosticFile
        // therefore returns the newest one.
        out.sort(Comparator.comparing(DiagnosticFile::modifiedAt).reversed());
        return out;
    }

    public Path resolveDiagnosticFile(String appCode, String name) {
        // 只接受纯文件名，且必须是已列出的诊断文件
        if (name == null || name.isBlank() || !Path.of(name).getFileName().toString().equals(name)) {
            throw new DiagnosticsException("文件名不合法");
        }
        for (DiagnosticFile file : diagnosticFiles(appCode)) {
            if (file.name().equals(name)) {
                return file.path();
            }
        }
        throw new DiagnosticsException("诊断文件不存在：" + name);
    }

    public void delete(Path file) {
        deleteQuietly(file);
    }

    private String jcmd(String appCode, int port, String command) {
        long pid = pid(appCode, port);
        ProcessRunner.Result result = runner.run(List.of(jcmdBin(), String.valueOf(pid), command),
                Duration.ofSeconds(30));
        // jcmdBin is evaluated again only to decide whether to add the install hint, which appears
        // when the bare PATH name was used.
        if (!result.isOk()) {
            throw new DiagnosticsException("jcmd " + command + " 失败：" + result.text()
                    + (jcmdBin().equals("jcmd") ? "（如提示找不到 jcmd，请安装 openjdk-21-jdk-headless）" : ""));
        }
        return result.text();
    }

    private long pid(String appCode, int port) {
        long pid = systemdManager.mainPid(appCode, port);
        if (pid <= 0) {
            throw new DiagnosticsException("实例未运行（MainPID=0），无法执行 JVM 诊断");
        }
        return pid;
    }

    private String jcmdBin() {
        String home = System.getProperty("java.home");
        if (home != null) {
            Path candidate = Path.of(home, "bin", "jcmd");
            if (Files.isExecutable(candidate)) {
                return candidate.toString();
            }
        }
        return "jcmd";
    }

    private boolean isDiagnosticFile(Path file) {
        String name = file.getFileName().toString();
        // A name matches if it contains ".dump" anywhere (for example "app.dump.1") or starts with
        // "hs_err" or "gc-".
        return name.endsWith(".dump") || name.startsWith("hs_err")
                || name.startsWith("gc-") || name.contains(".dump");
    }

    private DiagnosticFile toDiagnosticFile(Path file) {
        return new DiagnosticFile(file.getFileName().toString(), file,
                sizeOf(file), Instant.ofEpochMilli(file.toFile().lastModified()));
    }

    private long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // Returning zero on failure keeps the JFR poll waiting instead of failing.
            return 0;
        }
    }

    private void cleanupOld(Path dir) {
        long cutoff = System.currentTimeMillis() - KEEP_MILLIS;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".jfr"))
                    .filter(p -> p.toFile().lastModified() < cutoff)
                    .forEach(this::deleteQuietly);
        } catch (IOException ignored) {
        }
    }

    private void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("删除诊断文件失败：{}", e.getMessage());
        }
    }

    public record DiagnosticFile(String name, Path path, long sizeBytes, Instant modifiedAt) {
    }

    public static class DiagnosticsException extends RuntimeException {
        public DiagnosticsException(String message) {
            super(message);
        }
    }
}
