/*
 * Manages each app's version directories and running instances and keeps the nginx upstream in
 * step with them. Every public method that changes state is synchronized on the deployer, so
 * syncAll, the manual operations and the watchdog never interleave their changes to the shared
 * AgentState and the watchdog maps. Deployments follow one order: create a version directory,
 * repoint the current link, start instances on free ports and probe them with checkStarted, hand
 * the new port list to NginxManager, and only then save the ports and stop old instances. On
 * failure the instances it started are stopped and, where the link moved, the previous one is
 * restored. Outcomes go through succeeded or failed, which update state, update history and the
 * event queue together.
 */
package site.obvoro.webappupdate.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.knowall.KnowallCommands;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.EventQueue;
import site.obvoro.webappupdate.state.StateStore;
import site.obvoro.webappupdate.state.UpdateHistory;
import site.obvoro.webappupdate.store.StoreDtos;

/**
 * 应用部署器：按清单自动更新（下载校验 → 新端口起实例探活 → 切 nginx → 停旧端口 → 保留历史版本）、
 * 实例数补齐、本地版本回滚、实例替换、手动上传与看门狗。
 *
 * <p>目录：{@code <work-dir>/apps/<app>/versions/<版本目录>/app.jar}，{@code current} 为指向当前版本目录的符号链接。
 */
@Component
public class AppDeployer {

    private static final Logger log = LoggerFactory.getLogger(AppDeployer.class);
    /**
     * Second resolution; used for manual version names and to suffix a version directory name that
     * already exists.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    /** 同一失败版本在此时间内不再自动重试 */
    private static final Duration RETRY_FAILED_AFTER = Duration.ofMinutes(30);

    private final WebappUpdateProperties properties;
    private final StateStore stateStore;
    private final EventQueue eventQueue;
    private final UpdateHistory updateHistory;
    private final ArtifactDownloader downloader;
    private final SystemdManager systemdManager;
    private final NginxManager nginxManager;
    private final KnowallCommands knowallCommands;
    /**
     * Only the connect timeout is set here; each probe request sets its own total timeout in
     * checkStarted.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    /** 看门狗：实例连续失败次数（app@port）与各应用最近一小时的重启时间 */
    private final Map<String, Integer> watchdogFailures = new HashMap<>();
    /**
     * Keyed by app, not by port: restart times across all of an app's instances, oldest first,
     * pruned to the last hour on each check. Both maps live only in memory, so counts start from
     * zero after a process restart.
     */
    private final Map<String, Deque<Instant>> watchdogRestarts = new HashMap<>();

    AppDeployer(WebappUpdateProperties properties, StateStore stateStore, EventQueue eventQueue,
                UpdateHistory updateHistory, ArtifactDownloader downloader, SystemdManager systemdManager,
                NginxManager nginxManager, KnowallCommands knowallCommands) {
        this.properties = properties;
        this.stateStore = stateStore;
        this.eventQueue = eventQueue;
        this.updateHistory = updateHistory;
        this.downloader = downloader;
        this.systemdManager = systemdManager;
        this.nginxManager = nginxManager;
        this.knowallCommands = knowallCommands;
    }

    /** 本地版本目录（versions/ 下含 app.jar 的目录），新的在前 */
    public record LocalVersion(String dirName, String version, int build, long sizeBytes, Instant modifiedAt,
                               boolean current) {
    }

    /** 更新、回滚或替换失败（已回退） */
    public static class UpdateFailedException extends RuntimeException {
        public UpdateFailedException(String message) {
            super(message);
        }
    }

    /**
     * Lists directories that contain app.jar; version and build come from version.properties when
     * present, else the directory name and 0. An IO or number-format error stops the scan, and the
     * entries read so far are still returned, sorted.
     */
    public List<LocalVersion> localVersions(String app) {
        Path versions = appDir(app).resolve("versions");
        if (!Files.isDirectory(versions)) {
            return List.of();
        }
        String current = currentDirName(app);
        List<LocalVersion> out = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(versions)) {
            // A directory whose jar is not yet in place, such as one still being downloaded into,
            // is skipped.
            for (Path dir : dirs.filter(d -> Files.isRegularFile(d.resolve("app.jar"))).toList()) {
                String name = dir.getFileName().toString();
                Properties meta = new Properties();
                if (Files.isRegularFile(dir.resolve("version.properties"))) {
                    try (Reader reader = Files.newBufferedReader(dir.resolve("version.properties"))) {
                        meta.load(reader);
                    }
                }
                Path jar = dir.resolve("app.jar");
                out.add(new LocalVersion(name, meta.getProperty("version", name),
                        Integer.parseInt(meta.getProperty("build", "0").trim()), Files.size(jar),
                        Files.getLastModifiedTime(jar).toInstant(), name.equals(current)));
            }
        } catch (IOException | NumberFormatException e) {
            log.warn("读取应用 {} 本地版本失败：{}", app, e.getMessage());
        }
        // Newest first by jar modification time, not by version or build; cleanupVersions relies
        // on this order to keep the newest.
        out.sort(Comparator.comparing(LocalVersion::modifiedAt).reversed());
        return out;
    }

    /** 按清单同步：记录 store 侧参数；自动模式下更新版本；按实例数补齐或缩减 */
    public synchronized void syncAll(StoreDtos.DeployManifest manifest, String mode) {
        // A null mode counts as auto.
        boolean auto = mode == null || "auto".equals(mode);
        AgentState state = stateStore.get();
        for (StoreDtos.AppInfo info : manifest.apps()) {
            // Apps new in the manifest get a fresh state entry; apps missing from the manifest are
            // never removed here, but are still reconciled below.
            AgentState.AppState a = state.getApps().computeIfAbsent(info.app(), k -> new AgentState.AppState());
            if (a.isLocal()) {
                continue; // 本地应用不跟随 store
            }
            a.setInstances(info.instances());
            a.setStoreInstances(info.instances());
            // Blank manifest values fall back: port range keeps its previous value, probe URL
            // becomes "/", app name becomes the app key.
            a.setPortRange(text(info.portRange(), a.getPortRange()));
            a.setProbeUrl(text(info.probeUrl(), "/"));
            a.setMemMax(text(info.memMax(), ""));
            a.setXms(text(info.xms(), ""));
            a.setProfile(text(info.profile(), ""));
            a.setAppName(text(info.appName(), info.app()));
            // Saved before any update attempt, so the manifest settings persist whatever the
            // update does.
            stateStore.save();
            // An update runs when either version or build differs from what is recorded, e.g. same
            // version but build 7 against recorded 6.
            if (auto && !(Objects.equals(info.version(), a.getVersion()) && info.build() == a.getBuildNo())) {
                autoUpdate(info.app(), a, info);
            }
        }
        // Iterates a copy of the entries; every app, local ones included, is reconciled.
        for (Map.Entry<String, AgentState.AppState> entry : List.copyOf(state.getApps().entrySet())) {
            reconcile(entry.getKey(), entry.getValue(), auto);
        }
        stateStore.save();
    }

    private void autoUpdate(String app, AgentState.AppState a, StoreDtos.AppInfo info) {
        // The label, e.g. "1.2 (build 7)", is also the key compared with failedVersion.
        String target = info.version() + " (build " + info.build() + ")";
        // If this same target failed at time T, syncs before T+30 minutes skip it; any other
        // target is tried at once.
        if (target.equals(a.getFailedVersion()) && a.getFailedAt() != null
                && Instant.now().isBefore(a.getFailedAt().plus(RETRY_FAILED_AFTER))) {
            return; // 同一失败版本冷却期内不重试
        }
        if (info.artifactUrl() == null || info.artifactUrl().isBlank()) {
            return;
        }
        // Pending knowall commands postpone the update; the next sync tries again.
        int pending = knowallCommands.pendingCount(app);
        if (pending > 0) {
            a.setLastResult("有 " + pending + " 条 knowall 待执行指令，更新推迟到下一轮");
            return;
        }
        Path dir = null;
        try {
            // Directory name is version plus "-b" plus build, e.g. "1.2-b7", before newVersionDir
            // sanitizes it.
            dir = newVersionDir(app, info.version() + "-b" + info.build(), info.version(), info.build());
            downloader.download(info.artifactUrl(), dir.resolve("app.jar"), info.sha256());
            blueGreen(app, a, dir);
        } catch (Exception e) {
            // dir is still null if creation threw, which deleteTree ignores; blueGreen has already
            // stopped new instances and restored current by now.
            deleteTree(dir);
            // The count grows only for repeated failures of the same target; a different target
            // starts again at 1.
            a.setFailCount(target.equals(a.getFailedVersion()) ? a.getFailCount() + 1 : 1);
            a.setFailedVersion(target);
            a.setFailedAt(Instant.now());
            failed(app, a, "更新失败", "更新到 " + target + " 失败，旧版本继续运行：" + message(e));
            return;
        }
        // Version and build are recorded only after blueGreen succeeded.
        a.setVersion(info.version());
        a.setBuildNo(info.build());
        a.setFailedVersion("");
        a.setFailedAt(null);
        a.setFailCount(0);
        succeeded(app, a, "自动更新", "已更新到 " + target + "，实例端口 " + a.getPorts());
    }

    /** 实例数：自动模式按 minInstances（>0）否则 store 实例数补齐或缩减；其他模式只按 minInstances 补齐，手动关闭的端口计入 */
    private void reconcile(String app, AgentState.AppState a, boolean auto) {
        // Outside auto mode manually closed ports are subtracted: desired 3 with one closed port
        // gives want 2.
        int want = desiredCount(a) - (auto ? 0 : a.getClosedPorts().size());
        List<Integer> ports = new ArrayList<>(a.getPorts());
        // Growth outside auto mode needs an explicit minInstances; shrinking happens only in auto
        // mode.
        boolean grow = ports.size() < want && (auto || a.getMinInstances() > 0);
        boolean shrink = auto && ports.size() > want;
        if (auto) {
            // Cleared before the early return, so any auto sync drops closed-port records even
            // when no change follows; syncAll saves afterwards.
            a.getClosedPorts().clear(); // 自动模式按配置补齐，手动关闭记录作废
        }
        // Without a current version there is nothing to start, so ports stay as they are.
        if (currentDirName(app) == null || !(grow || shrink)) {
            return;
        }
        List<Integer> added = new ArrayList<>();
        // Shrinking drops the trailing ports: with [8001, 8002, 8003] and want 1, 8002 and 8003
        // are removed.
        List<Integer> removed = new ArrayList<>(shrink ? ports.subList(want, ports.size()) : List.of());
        try {
            if (grow) {
                systemdManager.writeUnit(app, a);
                for (int port : freePorts(a, want - ports.size(), ports)) {
                    added.add(port);
                    startAndProbe(app, a, port);
                }
            }
            // nginx gets the final list before any removed instance is stopped, so traffic leaves
            // those ports first.
            ports.addAll(added);
            ports.removeAll(removed);
            nginxManager.apply(app, ports);
        } catch (Exception e) {
            // Only the ports started in this call are stopped; a.getPorts is not changed on
            // failure.
            added.forEach(port -> systemdManager.stop(app, port));
            a.setLastResult("调整实例数失败：" + message(e));
            log.warn("应用 {} 调整实例数失败：{}", app, message(e));
            return;
        }
        removed.forEach(port -> systemdManager.stop(app, port));
        String detail = "实例端口 " + a.getPorts() + " → " + ports;
        a.setPorts(ports);
        stateStore.save();
        updateHistory.append(app, "调整实例数", detail);
    }

    /** 本地应用：写单元、有当前版本时拉起各端口实例并进 nginx */
    public synchronized void ensureLocalApps() {
        // Only local apps are handled: each unit is rewritten, a blank version is filled from the
        // current directory's metadata, ports without a main PID are started, and the port list
        // goes to nginx. Errors are logged per app, so one failing app does not stop the rest.
        for (Map.Entry<String, AgentState.AppState> entry : List.copyOf(stateStore.get().getApps().entrySet())) {
            String app = entry.getKey();
            AgentState.AppState a = entry.getValue();
            if (!a.isLocal()) {
                continue;
            }
            try {
                systemdManager.writeUnit(app, a);
                // The current version is the listed entry whose directory name matches the link
                // target.
                LocalVersion current = localVersions(app).stream().filter(LocalVersion::current).findFirst()
                        .orElse(null);
                if (current == null) {
                    log.info("本地应用 {} 尚无当前版本（可通过 API 上传 jar），暂不启动", app);
                    continue;
                }
                if (a.getVersion().isBlank()) {
                    a.setVersion(current.version());
                    a.setBuildNo(current.build());
                    stateStore.save();
                }
                for (int port : a.getPorts()) {
                    // A main PID of zero or less is taken as not running; start results are only
                    // logged.
                    if (systemdManager.mainPid(app, port) <= 0) {
                        ProcessRunner.Result r = systemdManager.start(app, port);
                        log.info("本地应用实例 {}@{} 启动{}", app, port, r.isOk() ? "" : "失败：" + r.text());
                    }
                }
                nginxManager.apply(app, a.getPorts());
            } catch (Exception e) {
                log.warn("本地应用 {} 启动失败：{}", app, message(e));
            }
        }
    }

    /** 看门狗：无主进程或端口不通记一次失败；连续达阈值且过冷却期、未超每小时上限时重启 */
    public synchronized void watchdogCheck() {
        // Only apps with a current version are checked. A port is healthy only with a main PID and
        // an accepting TCP connect, and being healthy clears its failure count.
        Instant now = Instant.now();
        for (Map.Entry<String, AgentState.AppState> entry : List.copyOf(stateStore.get().getApps().entrySet())) {
            String app = entry.getKey();
            if (currentDirName(app) == null) {
                continue;
            }
            for (int port : List.copyOf(entry.getValue().getPorts())) {
                String key = app + "@" + port;
                if (systemdManager.mainPid(app, port) > 0 && portOpen(port)) {
                    watchdogFailures.remove(key);
                    continue;
                }
                // merge starts a new key at 1 and adds 1 otherwise, giving the consecutive failure
                // count.
                int failures = watchdogFailures.merge(key, 1, Integer::sum);
                Deque<Instant> restarts = watchdogRestarts.computeIfAbsent(app, k -> new ArrayDeque<>());
                restarts.removeIf(t -> t.isBefore(now.minus(Duration.ofHours(1))));
                // A restart needs all three: failures at the threshold, the app's last restart
                // older than the cooldown, and fewer restarts than the hourly maximum. With
                // threshold 3, the third consecutive failing check qualifies.
                if (failures < properties.getWatchdogFailThreshold()
                        || (!restarts.isEmpty() && now.isBefore(restarts.peekLast()
                                .plusSeconds(properties.getWatchdogRestartCooldownSeconds())))
                        || restarts.size() >= properties.getWatchdogMaxRestartsPerHour()) {
                    continue;
                }
                // The attempt is recorded and the count cleared before the result is known, so a
                // failed restart still uses cooldown and hourly quota.
                restarts.addLast(now);
                watchdogFailures.remove(key);
                ProcessRunner.Result r = systemdManager.restart(app, port);
                String detail = "端口 " + port + " 连续 " + failures + " 次检查失败（无进程或端口不通），"
                        + (r.isOk() ? "已重启" : "重启失败：" + r.text());
                log.warn("看门狗：{} {}", app, detail);
                updateHistory.append(app, "看门狗重启", detail);
                eventQueue.append(EventQueue.EventRecord.event("WARN", app, "看门狗重启：" + detail));
            }
        }
    }

    /** 切换 current 并重启全部实例、探活；失败自动切回原版本 */
    public synchronized void rollbackTo(String app, String dirName) {
        // Refused in auto mode; the target must be a listed local version, that is, a directory
        // with app.jar.
        AgentState.AppState a = requireManual(app);
        LocalVersion target = localVersions(app).stream().filter(v -> v.dirName().equals(dirName)).findFirst()
                .orElseThrow(() -> new UpdateFailedException("本地版本不存在：" + dirName));
        String previous = currentDirName(app);
        try {
            // No new ports are allocated: the existing instances are restarted in place on the new
            // version.
            switchCurrent(app, dirName);
            systemdManager.writeUnit(app, a);
            for (int port : a.getPorts()) {
                checkStarted(app, a, port, systemdManager.restart(app, port));
            }
        } catch (Exception e) {
            // The restore is best effort: restart results are not checked, and a restore error is
            // only logged before the failure is reported.
            try {
                restoreCurrent(app, previous);
                a.getPorts().forEach(port -> systemdManager.restart(app, port));
            } catch (IOException restoreError) {
                log.error("应用 {} 切回原版本失败：{}", app, restoreError.getMessage());
            }
            failed(app, a, "回滚失败", "回滚到 " + dirName + " 失败，已切回原版本：" + message(e));
            throw new UpdateFailedException("已切回原版本：" + message(e));
        }
        a.setVersion(target.version());
        a.setBuildNo(target.build());
        succeeded(app, a, "回滚", "已回滚到本地版本 " + dirName);
    }

    /** 先起新端口实例并探活，通过后切 nginx 再停旧实例；失败自动停止新实例 */
    public synchronized void replaceInstance(String app, int oldPort, Integer newPort) {
        // A null newPort means the first free port in the range.
        AgentState.AppState a = requireManual(app);
        if (!a.getPorts().contains(oldPort)) {
            throw new UpdateFailedException("实例不存在：" + app + "@" + oldPort);
        }
        replace(app, a, oldPort, newPort);
    }

    /** 对每个实例依次替换；某个失败即停止，该实例及其后的旧实例继续运行 */
    public synchronized void rollReplaceAll(String app) {
        AgentState.AppState a = requireManual(app);
        // Iterates a snapshot because replace changes the port list; the first failure throws out
        // of the loop.
        for (int oldPort : List.copyOf(a.getPorts())) {
            replace(app, a, oldPort, null);
        }
    }

    /** 手动上传 jar：新版本目录 + 蓝绿替换；成功后主机切覆盖模式（本地应用保持原模式） */
    public synchronized void applyManual(String app, InputStream in) {
        // Unlike the other manual operations, this does not call requireManual, so it also runs in
        // auto mode; on success a non-local app switches the host to override mode.
        AgentState.AppState a = stateStore.get().getApps().get(app);
        if (a == null) {
            throw new IllegalArgumentException("应用不存在：" + app);
        }
        // Manual versions carry build 0 and a timestamped name.
        String version = "manual-" + STAMP.format(Instant.now());
        Path dir = null;
        try {
            dir = newVersionDir(app, version, version, 0);
            Files.copy(in, dir.resolve("app.jar"));
            blueGreen(app, a, dir);
        } catch (Exception e) {
            deleteTree(dir);
            failed(app, a, "手动更新失败", message(e));
            throw new UpdateFailedException(message(e));
        }
        a.setVersion(version);
        a.setBuildNo(0);
        if (!a.isLocal()) {
            stateStore.get().setMode("override");
            eventQueue.append(EventQueue.EventRecord.mode("override"));
        }
        succeeded(app, a, "手动上传", "已部署上传的 jar（" + version + "），实例端口 " + a.getPorts());
    }

    /** 蓝绿切换：current 指向新目录，新端口起实例并探活，通过后切 nginx、停旧端口；失败停新实例并切回 */
    private void blueGreen(String app, AgentState.AppState a, Path dir) throws Exception {
        // previous is null on a first deploy, and restoreCurrent then deletes current.
        String previous = currentDirName(app);
        List<Integer> oldPorts = new ArrayList<>(a.getPorts());
        List<Integer> newPorts = new ArrayList<>();
        try {
            switchCurrent(app, dir.getFileName().toString());
            systemdManager.writeUnit(app, a);
            // Fresh ports exclude the old ones, so both sets run side by side: with old 8001 and
            // 8002 and desired 2, the first two other free ports in the range are used.
            newPorts = freePorts(a, desiredCount(a), oldPorts);
            for (int port : newPorts) {
                startAndProbe(app, a, port);
            }
            nginxManager.apply(app, newPorts);
        } catch (Exception e) {
            // newPorts is still empty if allocation threw, so nothing is stopped then.
            newPorts.forEach(port -> systemdManager.stop(app, port));
            restoreCurrent(app, previous);
            throw e;
        }
        // State is saved before old instances stop, and cleanup runs last, so the previous version
        // stays on disk through every earlier failure.
        a.setPorts(newPorts);
        stateStore.save();
        oldPorts.forEach(port -> systemdManager.stop(app, port));
        cleanupVersions(app);
    }

    private void replace(String app, AgentState.AppState a, int oldPort, Integer newPort) {
        List<Integer> ports = new ArrayList<>(a.getPorts());
        Integer port = newPort;
        boolean started = false;
        try {
            if (port == null) {
                // A picked port excludes all current ports; a given port must be unused by the app
                // and bindable.
                port = freePorts(a, 1, ports).get(0);
            } else if (ports.contains(port) || !portFree(port)) {
                throw new UpdateFailedException("端口 " + port + " 已被占用");
            }
            // Replaced in place, so the new port keeps the old one's position in the list.
            ports.set(ports.indexOf(oldPort), port);
            systemdManager.writeUnit(app, a);
            // Set before startAndProbe so that a partly started instance is still stopped on
            // failure.
            started = true;
            startAndProbe(app, a, port);
            nginxManager.apply(app, ports);
        } catch (Exception e) {
            if (started) {
                systemdManager.stop(app, port);
            }
            failed(app, a, "实例替换失败", "端口 " + oldPort + " 替换失败，旧实例继续运行：" + message(e));
            throw new UpdateFailedException(message(e));
        }
        a.setPorts(ports);
        stateStore.save();
        // The old instance stops only after nginx and saved state point at the new port.
        systemdManager.stop(app, oldPort);
        succeeded(app, a, "实例替换", "端口 " + oldPort + " → " + port);
    }

    private AgentState.AppState requireManual(String app) {
        // Manual operations are refused while the host is in auto mode.
        if ("auto".equals(stateStore.get().getMode())) {
            throw new UpdateFailedException("当前为自动模式：请先切换到手动（冻结）后再操作");
        }
        AgentState.AppState a = stateStore.get().getApps().get(app);
        if (a == null) {
            throw new UpdateFailedException("应用不存在：" + app);
        }
        return a;
    }

    /** 目标实例数：手动设最少优先，否则 store 实例数 */
    private static int desiredCount(AgentState.AppState a) {
        // minInstances wins when positive, then storeInstances, then instances, never less than 1:
        // all three at 0 gives 1.
        return Math.max(1, a.getMinInstances() > 0 ? a.getMinInstances()
                : a.getStoreInstances() > 0 ? a.getStoreInstances() : a.getInstances());
    }

    private List<Integer> freePorts(AgentState.AppState a, int count, Collection<Integer> exclude) {
        List<Integer> out = new ArrayList<>();
        // Scans the whole range in order and keeps the first count ports that are not excluded and
        // can be bound.
        for (int port : PortRange.parse(a.getPortRange())) {
            if (out.size() < count && !exclude.contains(port) && portFree(port)) {
                out.add(port);
            }
        }
        if (out.size() < count) {
            throw new UpdateFailedException("端口段 " + a.getPortRange() + " 内空闲端口不足（需要 " + count + " 个）");
        }
        return out;
    }

    private void startAndProbe(String app, AgentState.AppState a, int port) {
        checkStarted(app, a, port, systemdManager.start(app, port));
    }

    /** 启动结果成功 → 等端口监听 → 探活 probeUrl，任一不通过即失败 */
    private void checkStarted(String app, AgentState.AppState a, int port, ProcessRunner.Result started) {
        String unit = app + "@" + port;
        if (!started.isOk()) {
            throw new UpdateFailedException("实例 " + unit + " 启动失败：" + started.text());
        }
        // Polls every 500 ms until the port accepts a connection; gives up at the deadline or as
        // soon as the main process is gone.
        Instant deadline = Instant.now().plusSeconds(properties.getPortWaitSeconds());
        while (!portOpen(port)) {
            if (Instant.now().isAfter(deadline) || systemdManager.mainPid(app, port) <= 0) {
                throw new UpdateFailedException("实例 " + unit + " 未在 " + properties.getPortWaitSeconds() + " 秒内监听端口");
            }
            sleep(500);
        }
        // A probe URL without a leading slash gets one, e.g. "health" becomes "/health".
        String path = a.getProbeUrl().startsWith("/") ? a.getProbeUrl() : "/" + a.getProbeUrl();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(Math.max(1, properties.getProbeTimeoutSeconds()))).GET().build();
        String last = "";
        // At least one attempt and one-second timeout; any 2xx or 3xx passes, so 302 counts as
        // alive. With 3 retries and interval 2, a failing app gets three tries with two 2-second
        // waits between them.
        for (int i = 0; i < Math.max(1, properties.getProbeRetries()); i++) {
            if (i > 0) {
                sleep(properties.getProbeIntervalSeconds() * 1000L);
            }
            try {
                int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status >= 200 && status < 400) {
                    return;
                }
                last = "HTTP " + status;
            } catch (IOException | InterruptedException e) {
                last = message(e);
            }
        }
        throw new UpdateFailedException("实例 " + unit + " 探活失败（" + path + "，" + last + "）");
    }

    /**
     * Sets lastUpdateAt and a success result, then writes history, event and log.
     */
    private void succeeded(String app, AgentState.AppState a, String event, String detail) {
        a.setLastUpdateAt(Instant.now());
        a.setLastResult("成功：" + detail);
        stateStore.save();
        updateHistory.append(app, event, detail);
        eventQueue.append(EventQueue.EventRecord.event("INFO", app, event + "：" + detail));
        log.info("应用 {} {}：{}", app, event, detail);
    }

    /**
     * Unlike succeeded, lastUpdateAt is left unchanged.
     */
    private void failed(String app, AgentState.AppState a, String event, String detail) {
        a.setLastResult(event + "：" + detail);
        stateStore.save();
        updateHistory.append(app, event, detail);
        eventQueue.append(EventQueue.EventRecord.event("ERROR", app, event + "：" + detail));
        log.warn("应用 {} {}：{}", app, event, detail);
    }

    private Path appDir(String app) {
        return Path.of(properties.getWorkDir(), "apps", app).toAbsolutePath();
    }

    /** current 指向的版本目录名；无 current 为 null */
    private String currentDirName(String app) {
        try {
            Path link = appDir(app).resolve("current");
            return Files.exists(link) ? link.toRealPath().getFileName().toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The new link is made under a temporary name and renamed over current atomically, so current
     * never goes missing during a switch. Its target is relative, versions/<dir>, resolved from
     * the app directory.
     */
    private void switchCurrent(String app, String dirName) throws IOException {
        Path tmp = appDir(app).resolve("current.tmp");
        Files.deleteIfExists(tmp);
        Files.createSymbolicLink(tmp, Path.of("versions", dirName));
        Files.move(tmp, appDir(app).resolve("current"), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private void restoreCurrent(String app, String previous) throws IOException {
        if (previous == null) {
            Files.deleteIfExists(appDir(app).resolve("current"));
        } else {
            switchCurrent(app, previous);
        }
    }

    private Path newVersionDir(String app, String name, String version, int build) throws IOException {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores:
        // "1.2 rc/1-b7" becomes "1.2_rc_1-b7".
        Path dir = appDir(app).resolve("versions").resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
        // An existing name gets a timestamp suffix.
        if (Files.exists(dir)) {
            dir = dir.resolveSibling(dir.getFileName() + "-" + STAMP.format(Instant.now()));
        }
        Files.createDirectories(dir);
        Properties meta = new Properties();
        meta.setProperty("version", version);
        meta.setProperty("build", String.valueOf(build));
        try (Writer writer = Files.newBufferedWriter(dir.resolve("version.properties"), StandardCharsets.UTF_8)) {
            meta.store(writer, null);
        }
        return dir;
    }

    /** 保留至多 keep-versions 个版本目录（含 current，current 永不删除） */
    private void cleanupVersions(String app) {
        // room counts non-current versions still to keep: keep-versions 3 gives room 2, so current
        // plus the two newest others survive; values below 1 act as 1.
        int room = Math.max(1, properties.getKeepVersions()) - 1;
        for (LocalVersion v : localVersions(app)) {
            if (v.current()) {
                continue;
            }
            if (room > 0) {
                room--;
            } else {
                deleteTree(appDir(app).resolve("versions").resolve(v.dirName()));
            }
        }
    }

    private void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes files before their parent directories.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            log.warn("删除目录失败：{}", e.getMessage());
        }
    }

    private static boolean portFree(int port) {
        // A successful bind means nothing listens on the port now; the socket is closed at once.
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connects to loopback with a one-second timeout.
     */
    private static boolean portOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Blank counts as missing; a present value is trimmed.
     */
    private static String text(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
