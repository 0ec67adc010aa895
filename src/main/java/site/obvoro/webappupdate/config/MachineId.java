/*
 * Picks a stable per-host identifier. It takes the first system candidate whose trimmed,
 * lower-cased content is 32 hex digits and not all zeros. Failing that, it uses an id already
 * stored under workDir/state/machine-id. Otherwise it generates a dash-free random UUID and writes
 * it there for later runs.
 */
package site.obvoro.webappupdate.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * 机器识别码：优先取系统自带的 /etc/machine-id 或 /var/lib/dbus/machine-id，
 * 取不到时自动生成一个 UUID 并持久化到 state/machine-id，保证同一台机长期一致。
 */
public final class MachineId {

    private MachineId() {
    }

    public static String resolve(Path workDir) {
        return resolve(workDir, Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));
    }

    /** 可注入系统候选路径 */
    static String resolve(Path workDir, Path... systemCandidates) {
        for (Path candidate : systemCandidates) {
            String id = read(candidate);
            if (isValid(id)) {
                return id;
            }
        }
        Path file = workDir.resolve("state").resolve("machine-id");
        String id = read(file);
        if (isValid(id)) {
            return id;
        }
        // 首次启动：自造 UUID 并持久化，后续固定不变
        id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.createDirectories(file.getParent());
            // An IOException here is swallowed, so the id is still returned, but the next call
            // will generate a different one.
            Files.writeString(file, id + "\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        return id;
    }

    static boolean isValid(String id) {
        return id != null && id.matches("[0-9a-f]{32}")
                && !id.chars().allMatch(c -> c == '0'); // 排除 machine-id 未初始化时的全零
    }

    private static String read(Path path) {
        try {
            // Any read failure, including a missing file, yields an empty string, which isValid
            // rejects.
            return Files.readString(path, StandardCharsets.UTF_8).trim().toLowerCase();
        } catch (IOException e) {
            return "";
        }
    }
}
