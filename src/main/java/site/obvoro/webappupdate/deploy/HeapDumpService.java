/*
 * Writes a heap snapshot of a running application instance to an .hprof file using jcmd, and
 * removes such files on request. dump asks SystemdManager for the instance's main PID and ensures
 * <workDir>/heapdumps exists. It then deletes .hprof files there that have not been modified for
 * over an hour, and runs jcmd GC.heap_dump through ProcessRunner with a five-minute limit. It
 * returns the path only if the command succeeded and the file exists. The method is synchronized,
 * so this bean never runs two dumps at once.
 */
package site.obvoro.webappupdate.deploy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

/**
 * 堆转储报告：用 {@code jcmd <pid> GC.heap_dump <file>} 将运行中进程的堆快照写成 .hprof 文件。
 *
 * <p>每次生成前清理超过 1 小时未修改的旧 .hprof 文件。
 */
@Component
public class HeapDumpService {

    private static final Logger log = LoggerFactory.getLogger(HeapDumpService.class);
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    /**
     * This age limit is checked only when the next dump starts, so an old file stays as long as no
     * further dump is requested.
     */
    private static final long KEEP_MILLIS = Duration.ofHours(1).toMillis();

    private final SystemdManager systemdManager;
    private final ProcessRunner runner;
    private final WebappUpdateProperties properties;

    HeapDumpService(SystemdManager systemdManager, ProcessRunner runner, WebappUpdateProperties properties) {
        this.systemdManager = systemdManager;
        this.runner = runner;
        this.properties = properties;
    }

    /**
     * 为指定实例生成一份最新的堆转储报告（覆盖同名旧文件），返回文件路径。
     *
     * @throws HeapDumpException 实例未运行 / 目录创建失败 / jcmd 失败
     */
    public synchronized Path dump(String appCode, int port) {
        long pid = systemdManager.mainPid(appCode, port);
        // A PID of zero or below means there is no process to attach to, so jcmd is never started.
        if (pid <= 0) {
            throw new HeapDumpException("实例未运行（MainPID=0），无法生成堆转储");
        }
        Path dir = Path.of(properties.getWorkDir(), "heapdumps");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new HeapDumpException("创建堆转储目录失败：" + e.getMessage());
        }

        // 生成前清理超过 1 小时的旧堆转储
        cleanupOld(dir);

        // The stamp has one-second resolution, so two dumps of the same instance within one second
        // map to the same name; "-overwrite" lets jcmd replace the file.
        Path file = dir.resolve(appCode + "-" + port + "-" + STAMP.format(Instant.now()) + ".hprof");
        // 堆转储耗时较长，超时放宽到 5 分钟
        ProcessRunner.Result result = runner.run(
                List.of(jcmdBin(), String.valueOf(pid), "GC.heap_dump", "-overwrite", file.toString()),
                Duration.ofMinutes(5));
        // Both checks are required: a successful result alone is not taken as proof that the file
        // was written.
        if (result.isOk() && Files.isRegularFile(file)) {
            log.info("应用 {}@{} 堆转储完成：{}（{} MB）", appCode, port, file, sizeMb(file));
            return file;
        }
        // Any partial file is removed before the error is raised, so a failed dump leaves nothing
        // behind in the directory.
        deleteQuietly(file);
        throw new HeapDumpException("jcmd 执行失败：" + result.text()
                + (jcmdBin().equals("jcmd") ? "（如提示找不到 jcmd，请安装 openjdk-21-jdk-headless）" : ""));
    }

    /** 删除指定堆转储文件。 */
    public void delete(Path file) {
        deleteQuietly(file);
    }

    /**
     * 解析 jcmd 可执行文件路径。优先取 agent 自身 JVM 所在 JDK 的 bin/jcmd，
     * 不可执行时退回 PATH 上的 {@code jcmd}。
     */
    private String jcmdBin() {
        // java.home points at this agent's own runtime. If that runtime has no executable
        // bin/jcmd, the bare name is returned and left to PATH lookup.
        String home = System.getProperty("java.home");
        if (home != null) {
            Path candidate = Path.of(home, "bin", "jcmd");
            if (Files.isExecutable(candidate)) {
                return candidate.toString();
            }
        }
        return "jcmd";
    }

    /** 清理 dir 下所有超过 1 小时未修改的 .hprof 文件。 */
    private void cleanupOld(Path dir) {
        long cutoff = System.currentTimeMillis() - KEEP_MILLIS;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".hprof"))
                    .filter(p -> {
                        try {
                            // Files whose modification time cannot be read are kept rather than
                            // deleted.
                            return Files.getLastModifiedTime(p).toMillis() < cutoff;
                        } catch (IOException e) {
                            return false;
                        }
                    })
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(this::deleteQuietly);
        } catch (IOException e) {
            log.warn("清理旧堆转储失败：{}", e.getMessage());
        }
    }

    private void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("删除堆转储失败：{}", e.getMessage());
        }
    }

    private long sizeMb(Path file) {
        try {
            // Integer division floors the result: 1,572,864,000 bytes gives 1500, anything under 1
            // MiB reports 0, and -1 means the size could not be read.
            return Files.size(file) / 1024 / 1024;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 堆转储业务异常。 */
    public static class HeapDumpException extends RuntimeException {
        public HeapDumpException(String message) {
            super(message);
        }
    }
}
