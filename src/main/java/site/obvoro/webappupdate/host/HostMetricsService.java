/*
 * Builds a point-in-time Snapshot of the host on every call, with no caching, by reading /proc
 * files, /etc/os-release and the disk that holds the work directory. Each file read falls back to
 * an empty string and each parse falls back to zero, so an unreadable source yields zero or a
 * fallback name rather than an error. It also sums the resident memory of managed instances by
 * asking SystemdManager for the main PID of every port of every app in the state store. The static
 * helpers turn snapshot numbers into display text and percentages.
 */
package site.obvoro.webappupdate.host;

import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.SystemdManager;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.StateStore;

/**
 * 主机资源采集：每次调用实时读取 /proc、/etc/os-release 与工作目录所在磁盘。
 */
@Component
public class HostMetricsService {

    private final WebappUpdateProperties properties;
    private final StateStore stateStore;
    private final SystemdManager systemdManager;

    HostMetricsService(WebappUpdateProperties properties, StateStore stateStore, SystemdManager systemdManager) {
        this.properties = properties;
        this.stateStore = stateStore;
        this.systemdManager = systemdManager;
    }

    public record Snapshot(String hostname, String os, String kernel, String arch, String cpuModel, int cpuCores,
                           double load1, double load5, double load15, long memTotalBytes, long memUsedBytes,
                           long diskTotalBytes, long diskUsedBytes, long diskFreeBytes, long uptimeSeconds,
                           long appResidentBytes, int appInstanceCount, String workDir) {
    }

    public Snapshot snapshot() {
        // Appending " 0 0 0" guarantees at least three fields even when the file can't be read, so
        // load[0..2] never goes out of bounds and falls back to 0.
        String[] load = read("/proc/loadavg").concat(" 0 0 0").trim().split("\\s+");
        long memTotal = memInfoKb("MemTotal") * 1024;
        // Used memory is total minus MemAvailable rather than MemFree, and it is floored at 0
        // below.
        long memAvailable = memInfoKb("MemAvailable") * 1024;
        long diskTotal = 0;
        long diskFree = 0;
        long diskUsed = 0;
        try {
            // The work directory may not exist yet, so the nearest existing ancestor decides which
            // filesystem is measured.
            FileStore store = Files.getFileStore(existing(Path.of(properties.getWorkDir()).toAbsolutePath()));
            diskTotal = store.getTotalSpace();
            diskFree = store.getUsableSpace();
            // Used is total minus unallocated, while free is the space usable by this JVM, so used
            // plus free can be less than total on filesystems that reserve blocks.
            diskUsed = diskTotal - store.getUnallocatedSpace();
        } catch (Exception ignored) {
        }
        // 受管实例：状态中每个应用的每个端口
        long resident = 0;
        int running = 0;
        for (Map.Entry<String, AgentState.AppState> app : List.copyOf(stateStore.get().getApps().entrySet())) {
            for (Integer port : List.copyOf(app.getValue().getPorts())) {
                long pid = systemdManager.mainPid(app.getKey(), port);
                // Only instances with a positive main PID count as running and have their RSS
                // added.
                if (pid > 0) {
                    running++;
                    resident += systemdManager.residentBytes(pid);
                }
            }
        }
        // Uptime is the first field of /proc/uptime, with " 0" appended so that an unreadable file
        // gives 0 seconds.
        return new Snapshot(hostname(), osName(), System.getProperty("os.version"), System.getProperty("os.arch"),
                cpuModel(), Runtime.getRuntime().availableProcessors(), number(load[0]), number(load[1]),
                number(load[2]), memTotal, Math.max(0, memTotal - memAvailable), diskTotal, diskUsed, diskFree,
                (long) number(read("/proc/uptime").concat(" 0").trim().split("\\s+")[0]), resident, running,
                properties.getWorkDir());
    }

    /** 字节数转为 B/KB/MB/GB/TB 文本，如 "1.5 GB" */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = bytes;
        int i = -1;
        // Divides until the value is below 1024 or the largest unit is reached. For example,
        // 1610612736 gives 1572864 (KB), then 1536 (MB), then 1.5, which is "1.5 GB".
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[i]);
    }

    /** 整数百分比（四舍五入）；total 为 0 时为 0 */
    public static long percent(long part, long total) {
        return total <= 0 ? 0 : Math.round(part * 100.0 / total);
    }

    /** 1 分钟负载占全部核数的百分比 */
    public static double cpuLoadPercent(double load1, int cores) {
        // This can exceed 100 when the run queue is longer than the core count; for example, load
        // 6.0 on 4 cores gives 150.
        return cores <= 0 ? 0 : load1 * 100.0 / cores;
    }

    /** 运行时长文本，如 "3 天 4 小时 5 分" */
    public static String formatUptime(long seconds) {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        // Days appear only when nonzero, and hours only when days or hours are nonzero. For
        // example, 273900 seconds gives "3 天 4 小时 5 分", and 3600 seconds gives "1 小时 0 分".
        return (days > 0 ? days + " 天 " : "") + (days > 0 || hours > 0 ? hours + " 小时 " : "") + minutes + " 分";
    }

    private static Path existing(Path path) {
        Path p = path;
        while (p != null && !Files.exists(p)) {
            p = p.getParent();
        }
        return p == null ? Path.of("/") : p;
    }

    private static String hostname() {
        String name = read("/proc/sys/kernel/hostname").trim();
        if (!name.isEmpty()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown-host";
        }
    }

    private static String osName() {
        for (String line : read("/etc/os-release").split("\n")) {
            if (line.startsWith("PRETTY_NAME=")) {
                // Drops the 12-character PRETTY_NAME= prefix and every double quote.
                return line.substring(12).replace("\"", "").trim();
            }
        }
        return System.getProperty("os.name");
    }

    private static String cpuModel() {
        for (String line : read("/proc/cpuinfo").split("\n")) {
            if (line.startsWith("model name")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return System.getProperty("os.arch");
    }

    private static long memInfoKb(String key) {
        for (String line : read("/proc/meminfo").split("\n")) {
            if (line.startsWith(key + ":")) {
                // Keeps only the digits, so "MemTotal: 16384256 kB" yields 16384256; an unreadable
                // file or an absent key yields 0.
                return Long.parseLong(line.replaceAll("[^0-9]", ""));
            }
        }
        return 0;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String read(String file) {
        try {
            return Files.readString(Path.of(file));
        } catch (Exception e) {
            return "";
        }
    }
}
