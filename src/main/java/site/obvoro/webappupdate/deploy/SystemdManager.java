/*
 * Drives instances of a per-app systemd template unit through systemctl and journalctl via
 * ProcessRunner, with each call limited to 60 seconds, and reads a process's memory and working
 * directory from /proc. writeUnit renders the template from the app's state and reloads systemd,
 * so it has to run before instances of a new or changed app are started. Query methods turn
 * failures into 0 or null instead of throwing, while control methods hand back the raw command
 * Result.
 */
package site.obvoro.webappupdate.deploy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.state.AgentState;

/**
 * systemd 实例管理：每个实例是模板单元 {@code <app>@<port>} 的一个实例，端口取自 %i。
 */
@Component
public class SystemdManager {

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final ProcessRunner runner;
    private final WebappUpdateProperties properties;

    SystemdManager(ProcessRunner runner, WebappUpdateProperties properties) {
        this.runner = runner;
        this.properties = properties;
    }

    /**
     * App demo on port 8101 gives demo@8101, and the unit template receives 8101 as %i.
     */
    static String unit(String app, int port) {
        return app + "@" + port;
    }

    /** 主进程 PID；未运行或查询失败为 0 */
    public long mainPid(String app, int port) {
        ProcessRunner.Result r = systemctl("show", "-p", "MainPID", "--value", unit(app, port));
        try {
            // With --value systemctl prints only the number; failed or non-numeric output also
            // yields 0.
            return r.isOk() ? Long.parseLong(r.text().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 进程常驻内存（字节），取 /proc/<pid>/status 的 VmRSS；读不到为 0 */
    public long residentBytes(long pid) {
        if (pid <= 0) {
            return 0;
        }
        try {
            for (String line : Files.readAllLines(Path.of("/proc", String.valueOf(pid), "status"))) {
                if (line.startsWith("VmRSS:")) {
                    // All non-digits are stripped from a line like "VmRSS:   20480 kB", giving
                    // 20480 KiB, times 1024 = 20971520 bytes.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /** 进程当前工作目录；读不到为 null */
    public String processCwd(long pid) {
        try {
            return pid <= 0 ? null : Files.readSymbolicLink(Path.of("/proc", String.valueOf(pid), "cwd")).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public String statusText(String app, int port) {
        return systemctl("status", "--no-pager", "--lines=0", unit(app, port)).text().trim();
    }

    public ProcessRunner.Result restart(String app, int port) {
        return systemctl("restart", unit(app, port));
    }

    /** 启动实例并设为开机自启 */
    public ProcessRunner.Result start(String app, int port) {
        // Enable runs first and its result is ignored; only the start result is returned.
        systemctl("enable", unit(app, port));
        return systemctl("start", unit(app, port));
    }

    /** 通知关闭（SIGTERM） */
    public ProcessRunner.Result stop(String app, int port) {
        // Disabling keeps the instance from coming back at boot; only the stop result is returned.
        systemctl("disable", unit(app, port));
        return systemctl("stop", unit(app, port));
    }

    /** 强制关闭（SIGKILL） */
    public ProcessRunner.Result forceStop(String app, int port) {
        systemctl("disable", unit(app, port));
        // Sends SIGKILL to the unit's processes, so the app gets no chance to shut down cleanly.
        return systemctl("kill", "--signal=SIGKILL", unit(app, port));
    }

    public String tailLogs(String app, int port, int lines) {
        return runner.run(List.of("journalctl", "-u", unit(app, port), "-n", String.valueOf(lines), "--no-pager"),
                TIMEOUT).text();
    }

    /** 写模板单元 {@code <app>@.service}（启动参数取自应用状态）并 daemon-reload */
    public void writeUnit(String app, AgentState.AppState state) throws IOException {
        Path appDir = Path.of(properties.getWorkDir(), "apps", app).toAbsolutePath();
        Path logs = appDir.resolve("logs");
        Files.createDirectories(logs);
        List<String> exec = new ArrayList<>(List.of(properties.getJavaBin()));
        // Blank heap settings are left out, which leaves the JVM's own defaults in place.
        if (!state.getXms().isBlank()) {
            exec.add("-Xms" + state.getXms());
        }
        if (!state.getMemMax().isBlank()) {
            exec.add("-Xmx" + state.getMemMax());
        }
        exec.add("-Dapp.name=" + (state.getAppName().isBlank() ? app : state.getAppName()));
        // 诊断文件落在 logs/：GC 日志、OOM 堆转储
        exec.add("-Xlog:gc:file=" + logs.resolve("gc-%i.log"));
        exec.add("-XX:+HeapDumpOnOutOfMemoryError");
        exec.add("-XX:HeapDumpPath=" + logs.resolve("oom-%i.dump"));
        exec.add("-jar");
        exec.add(appDir.resolve("current").resolve("app.jar").toString());
        // The port comes from the instance name rather than from the app state, so one unit file
        // serves every port.
        exec.add("--server.port=%i");
        if (!state.getProfile().isBlank()) {
            exec.add("--spring.profiles.active=" + state.getProfile());
        }
        // Exit status 143 (128 plus SIGTERM's 15) is counted as success, so a normal stop does not
        // leave the unit in a failed state.
        String unit = "[Unit]\n"
                + "Description=" + app + " 实例 %i（webapp-update 托管）\n"
                + "After=network.target\n\n"
                + "[Service]\n"
                + "User=" + properties.getAppRunUser() + "\n"
                + "WorkingDirectory=" + appDir.resolve("current") + "\n"
                + "ExecStart=" + String.join(" ", exec) + "\n"
                + "SuccessExitStatus=143\n\n"
                + "[Install]\n"
                + "WantedBy=multi-user.target\n";
        Path file = Path.of(properties.getSystemdDir(), app + "@.service");
        Files.createDirectories(file.getParent());
        Files.writeString(file, unit);
        // The reload makes systemd read the rewritten template; its result is not checked.
        systemctl("daemon-reload");
    }

    private ProcessRunner.Result systemctl(String... args) {
        List<String> command = new ArrayList<>(List.of(properties.getSystemctlBin()));
        command.addAll(List.of(args));
        return runner.run(command, TIMEOUT);
    }
}
