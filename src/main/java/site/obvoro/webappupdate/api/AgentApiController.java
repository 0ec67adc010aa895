/*
 * Serves the local agent's REST API under /api/v1. Read endpoints build JSON-ready maps from the
 * persisted AgentState (via StateStore), the pending event queue, config, host metrics and
 * per-port systemd data. Write endpoints validate their input, then hand the work to AppDeployer
 * for deployment, JvmDiagnosticsService for JVM diagnostics, or PollJob for syncing. Most
 * app-changing operations answer 409 while the mode is "auto", and the freeze/auto switches refuse
 * to act while the mode is "override". Every change is made on the object returned by
 * stateStore.get() and then written with stateStore.save(). Every response carries a "success"
 * flag and uses FMT for timestamps.
 */
package site.obvoro.webappupdate.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.AppDeployer;
import site.obvoro.webappupdate.deploy.JvmDiagnosticsService;
import site.obvoro.webappupdate.deploy.PortRange;
import site.obvoro.webappupdate.deploy.SystemdManager;
import site.obvoro.webappupdate.host.HostMetricsService;
import site.obvoro.webappupdate.schedule.PollJob;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.EventQueue;
import site.obvoro.webappupdate.state.StateStore;
import site.obvoro.webappupdate.state.UpdateHistory;

/**
 * 本机 HTTP API。鉴权：Authorization: Bearer 访问口令。
 */
@RestController
@RequestMapping("/api/v1")
@Tag(name = "webapp-update 开放接口",
        description = "认证：Authorization: Bearer <访问口令>（口令见主机 /root/.webapp-update.key）")
@SecurityRequirement(name = "bearerAuth")
public class AgentApiController {

    /**
     * Shared by every endpoint to render timestamps. Because of withZone, the text is in the JVM's
     * default time zone, so one moment reads differently on hosts set to different zones.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final Pattern PORT_RANGE = Pattern.compile("^\\d{1,5}-\\d{1,5}$");

    private final StateStore stateStore;
    private final EventQueue eventQueue;
    private final ConfigService configService;
    private final WebappUpdateProperties properties;
    private final PollJob pollJob;
    private final AppDeployer appDeployer;
    private final SystemdManager systemdManager;
    private final JvmDiagnosticsService jvmDiagnosticsService;
    private final HostMetricsService hostMetricsService;
    private final UpdateHistory updateHistory;

    /**
     * Spring injects every collaborator through this single constructor, and none of them is
     * replaced afterwards.
     */
    AgentApiController(StateStore stateStore, EventQueue eventQueue, ConfigService configService,
                       WebappUpdateProperties properties, PollJob pollJob, AppDeployer appDeployer,
                       SystemdManager systemdManager, JvmDiagnosticsService jvmDiagnosticsService,
                       HostMetricsService hostMetricsService, UpdateHistory updateHistory) {
        this.stateStore = stateStore;
        this.eventQueue = eventQueue;
        this.configService = configService;
        this.properties = properties;
        this.pollJob = pollJob;
        this.appDeployer = appDeployer;
        this.systemdManager = systemdManager;
        this.jvmDiagnosticsService = jvmDiagnosticsService;
        this.hostMetricsService = hostMetricsService;
        this.updateHistory = updateHistory;
    }

    @Operation(summary = "整体状态", description = "主机登记、store/knowall 配置与连通、模式、应用概要。")
    @GetMapping("/status")
    public Map<String, Object> status() {
        // Takes the state object once, so all host fields below come from the same AgentState.
        AgentState st = stateStore.get();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        Map<String, Object> host = new LinkedHashMap<>();
        host.put("hostCode", st.getHostCode());
        // A host counts as registered exactly when a host code is present; no separate flag is
        // stored.
        host.put("registered", st.getHostCode() != null);
        host.put("product", st.getProduct());
        host.put("mode", st.getMode());
        // A missing sync time stays null in the JSON instead of being formatted.
        host.put("lastSyncAt", st.getLastSyncAt() == null ? null : FMT.format(st.getLastSyncAt()));
        host.put("lastStoreError", st.getLastStoreError());
        out.put("host", host);
        Map<String, Object> store = new LinkedHashMap<>();
        store.put("configured", configService.isStoreConfigured());
        store.put("url", configService.storeUrl());
        out.put("store", store);
        Map<String, Object> knowall = new LinkedHashMap<>();
        knowall.put("configured", configService.isKnowallConfigured());
        knowall.put("url", configService.knowallUrl());
        knowall.put("lastError", st.getLastKnowallError());
        out.put("knowall", knowall);
        // Reports only how many events are still waiting to be sent on, not the events themselves;
        // /events lists them.
        out.put("pendingEvents", eventQueue.pending().size());
        // 机器资源一览
        HostMetricsService.Snapshot m = hostMetricsService.snapshot();
        Map<String, Object> machine = new LinkedHashMap<>();
        machine.put("hostname", m.hostname());
        machine.put("os", m.os());
        machine.put("kernel", m.kernel());
        machine.put("arch", m.arch());
        machine.put("cpuModel", m.cpuModel());
        machine.put("cpuCores", m.cpuCores());
        machine.put("load1", m.load1());
        machine.put("load5", m.load5());
        machine.put("load15", m.load15());
        // The percentage is derived from the one-minute load and the core count, then rounded to a
        // whole number.
        machine.put("cpuLoadPercent", Math.round(HostMetricsService.cpuLoadPercent(m.load1(), m.cpuCores())));
        // Integer division truncates, so 8,589,934,592 bytes gives 8192 MB and 1,572,863 bytes
        // gives 1 MB.
        machine.put("memTotalMb", m.memTotalBytes() / 1024 / 1024);
        machine.put("memUsedMb", m.memUsedBytes() / 1024 / 1024);
        machine.put("memUsedPercent", HostMetricsService.percent(m.memUsedBytes(), m.memTotalBytes()));
        // Multiplying by 10, rounding, then dividing by 10.0 keeps one decimal. For example,
        // 1,610,612,736 bytes is 1.5 GB and 53,687,091,200 bytes is 50.0 GB.
        machine.put("diskTotalGb", Math.round(m.diskTotalBytes() / 1024.0 / 1024 / 1024 * 10) / 10.0);
        machine.put("diskUsedGb", Math.round(m.diskUsedBytes() / 1024.0 / 1024 / 1024 * 10) / 10.0);
        machine.put("diskFreeGb", Math.round(m.diskFreeBytes() / 1024.0 / 1024 / 1024 * 10) / 10.0);
        machine.put("diskUsedPercent", HostMetricsService.percent(m.diskUsedBytes(), m.diskTotalBytes()));
        machine.put("uptimeSeconds", m.uptimeSeconds());
        machine.put("appResidentMb", m.appResidentBytes() / 1024 / 1024);
        machine.put("appInstanceCount", m.appInstanceCount());
        machine.put("workDir", m.workDir());
        out.put("machine", machine);
        // Uses the same row builder as /apps, so both endpoints always agree on the per-app
        // fields.
        out.put("apps", appSummaries());
        return out;
    }

    @Operation(summary = "应用列表", description = "应用版本、实例数、端口段、最近结果。")
    @GetMapping("/apps")
    public Map<String, Object> apps() {
        return Map.of("success", true, "apps", appSummaries());
    }

    @Operation(summary = "应用详情", description = "部署参数与各端口实例的 systemd 状态（不主动探活，避免等待）。")
    @GetMapping("/apps/{app}")
    public ResponseEntity<?> app(@PathVariable String app) {
        // The path variable is the key into the state's app map. An unknown key returns a JSON 404
        // rather than throwing.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null) {
            return ResponseEntity.status(404).body(Map.of("success", false, "message", "应用不存在：" + app));
        }
        List<Map<String, Object>> instances = new ArrayList<>();
        // Instance rows are built only when a port range is set; otherwise instanceStatus is an
        // empty list.
        if (appState.getPortRange() != null && !appState.getPortRange().isBlank()) {
            try {
                // Prefers the recorded port list and otherwise derives ports from the range and
                // instance count. The count is floored at 1, so an app recorded with 0 instances
                // still yields one port to inspect.
                List<Integer> ports = appState.getPorts() != null && !appState.getPorts().isEmpty()
                        ? appState.getPorts()
                        : PortRange.portsFor(appState.getPortRange(), Math.max(1, appState.getInstances()));
                for (Integer port : ports) {
                    // A pid of 0 or less is treated as "no running process". Such a row gets null
                    // pid and memory, but still gets the systemd status text.
                    long pid = systemdManager.mainPid(app, port);
                    long resident = systemdManager.residentBytes(pid);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("port", port);
                    row.put("pid", pid > 0 ? pid : null);
                    // Resident bytes are shown in MB with one decimal; 268,435,456 bytes becomes
                    // 256.0.
                    row.put("memoryMb", resident > 0 ? Math.round(resident / 1024.0 / 1024 * 10) / 10.0 : null);
                    row.put("systemd", systemdManager.statusText(app, port));
                    instances.add(row);
                }
            } catch (Exception e) {
                instances.add(Map.of("error", e.getMessage() == null ? "端口配置不合法" : e.getMessage()));
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("app", app);
        out.put("version", appState.getVersion());
        out.put("build", appState.getBuildNo());
        out.put("instances", appState.getInstances());
        out.put("portRange", appState.getPortRange());
        out.put("probeUrl", appState.getProbeUrl());
        // 工作目录与当前版本目录
        String currentVersionDir = appDeployer.localVersions(app).stream()
                .filter(AppDeployer.LocalVersion::current)
                .map(AppDeployer.LocalVersion::dirName).findFirst().orElse(null);
        // Built from configuration, not from the file system: with workDir /opt/wu and app shop
        // this is /opt/wu/apps/shop/current, whether or not that path exists.
        out.put("workDir", Path.of(properties.getWorkDir(), "apps", app, "current").toString());
        out.put("currentVersionDir", currentVersionDir);
        // 实际运行目录：取第一个能查到工作目录的实例进程
        String runningCwd = null;
        // Pids were boxed to Long when put into the rows. Null pids and error rows fail the
        // instanceof test, so only real processes are asked for their working directory, and the
        // loop stops at the first answer.
        for (Map<String, Object> row : instances) {
            Object pidVal = row.get("pid");
            if (pidVal instanceof Long pid) {
                runningCwd = systemdManager.processCwd(pid);
                if (runningCwd != null) {
                    break;
                }
            }
        }
        out.put("runningCwd", runningCwd);
        out.put("lastResult", appState.getLastResult());
        out.put("failedVersion", appState.getFailedVersion());
        out.put("failedAt", appState.getFailedAt() == null ? null : FMT.format(appState.getFailedAt()));
        out.put("failCount", appState.getFailCount());
        out.put("instanceStatus", instances);
        return ResponseEntity.ok(out);
    }

    @Operation(summary = "实例线程转储", description = "jcmd Thread.print，text/plain；排查卡死/死锁。")
    @GetMapping(value = "/apps/{app}/instances/{port}/thread-dump", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> threadDump(@PathVariable String app, @PathVariable int port) {
        // All three text diagnostics go through diagnosticsText, which checks that the instance
        // exists before jcmd work is started.
        return diagnosticsText(app, port, () -> jvmDiagnosticsService.threadDump(app, port));
    }

    @Operation(summary = "实例 GC 堆信息", description = "jcmd GC.heap_info，text/plain。")
    @GetMapping(value = "/apps/{app}/instances/{port}/gc-info", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> gcInfo(@PathVariable String app, @PathVariable int port) {
        return diagnosticsText(app, port, () -> jvmDiagnosticsService.gcInfo(app, port));
    }

    @Operation(summary = "实例类直方图", description = "jcmd GC.class_histogram，text/plain；查看哪些类占内存。")
    @GetMapping(value = "/apps/{app}/instances/{port}/histogram", produces = "text/plain;charset=UTF-8")
    public ResponseEntity<String> histogram(@PathVariable String app, @PathVariable int port) {
        return diagnosticsText(app, port, () -> jvmDiagnosticsService.classHistogram(app, port));
    }

    @Operation(summary = "实例 JFR 录制并下载", description = "jcmd JFR.start，录制指定秒数（5-300），返回 .jfr 附件；下载后删除临时文件。")
    @PostMapping(value = "/apps/{app}/instances/{port}/jfr", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity<StreamingResponseBody> jfr(@PathVariable String app, @PathVariable int port,
                                                     @RequestParam(defaultValue = "30") int seconds) {
        // Unlike the other endpoints, this one reports an unknown app by throwing
        // ResponseStatusException, because the success type is a streaming body rather than a JSON
        // map.
        if (stateStore.get().getApps().get(app) == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "应用不存在：" + app);
        }
        try {
            // The recording runs inside the request, so the call blocks for about the requested
            // seconds. The value is passed on unchanged, and any bounds are left to recordJfr.
            Path file = jvmDiagnosticsService.recordJfr(app, port, seconds);
            // The body runs after this method has returned, while Spring writes the response. The
            // finally block deletes the temporary file whether the copy finishes or the client
            // disconnects.
            StreamingResponseBody body = output -> {
                try {
                    Files.copy(file, output);
                } finally {
                    jvmDiagnosticsService.delete(file);
                }
            };
            // The length is read from the file before streaming, and the download name is the
            // recorded file's own name.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getFileName() + "\"")
                    .contentLength(Files.size(file))
                    .body(body);
        } catch (JvmDiagnosticsService.DiagnosticsException | IOException e) {
            // Recording and sizing failures become a 500 whose reason is the exception message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @Operation(summary = "实例诊断文件", description = "OOM 堆转储 / hs_err / GC 日志列表。")
    @GetMapping("/apps/{app}/instances/{port}/diagnostics")
    public ResponseEntity<?> diagnosticsFiles(@PathVariable String app, @PathVariable int port) {
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        // The port must be in the app's recorded port list, whereas the detail endpoint can also
        // derive ports from the range.
        if (appState == null || !appState.getPorts().contains(port)) {
            return ResponseEntity.status(404).body(Map.of("success", false, "message", "实例不存在：" + app + "@" + port));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // The files are listed per app, not per port. The port serves only to check that the
        // instance exists and is echoed back.
        for (JvmDiagnosticsService.DiagnosticFile file : jvmDiagnosticsService.diagnosticFiles(app)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", file.name());
            // Sizes are in MB with one decimal, and modification times use the shared formatter.
            row.put("sizeMb", Math.round(file.sizeBytes() / 1024.0 / 1024 * 10) / 10.0);
            row.put("modifiedAt", FMT.format(file.modifiedAt()));
            rows.add(row);
        }
        return ResponseEntity.ok(Map.of("success", true, "app", app, "port", port, "files", rows));
    }

    /**
     * The supplier is invoked only after the existence check. A DiagnosticsException becomes a 500
     * with its message, and any other runtime exception propagates to Spring.
     */
    private ResponseEntity<String> diagnosticsText(String app, int port, Supplier<String> supplier) {
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            // The error body is plain text, not a JSON map, to match the text/plain content these
            // endpoints produce.
            return ResponseEntity.status(404).body("实例不存在：" + app + "@" + port);
        }
        try {
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + app + "-" + port + ".txt\"")
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(supplier.get());
        } catch (JvmDiagnosticsService.DiagnosticsException e) {
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    @Operation(summary = "本地历史版本", description = "versions/ 下含 app.jar 的版本目录，含大小、修改时间与是否当前版本。")
    @GetMapping("/apps/{app}/versions")
    public ResponseEntity<?> appVersions(@PathVariable String app) {
        if (stateStore.get().getApps().get(app) == null) {
            return ResponseEntity.status(404).body(Map.of("success", false, "message", "应用不存在：" + app));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each local version directory becomes one row. The current flag lets a client see which
        // directory a rollback would move away from.
        for (AppDeployer.LocalVersion v : appDeployer.localVersions(app)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dirName", v.dirName());
            row.put("version", v.version());
            row.put("build", v.build());
            row.put("sizeMb", Math.round(v.sizeBytes() / 1024.0 / 1024 * 10) / 10.0);
            row.put("modifiedAt", FMT.format(v.modifiedAt()));
            row.put("current", v.current());
            rows.add(row);
        }
        return ResponseEntity.ok(Map.of("success", true, "app", app, "versions", rows));
    }

    @Operation(summary = "回滚到本地历史版本", description = "切换 current 并重启全部实例、探活；失败自动切回原版本。需手动（冻结）模式。")
    @PostMapping("/apps/{app}/rollback")
    public ResponseEntity<?> rollback(@PathVariable String app, @RequestBody Map<String, Object> body) {
        // Rollback is blocked only in "auto". Any other mode, including "override", is let
        // through.
        if ("auto".equals(stateStore.get().getMode())) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "message", "当前为自动模式：请先切换到手动（冻结）后再回滚"));
        }
        // A missing body or dirName gives 400. A non-string value is converted with
        // String.valueOf, so a JSON number 42 becomes "42".
        Object dirName = body == null ? null : body.get("dirName");
        if (dirName == null || String.valueOf(dirName).isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", "缺少 dirName"));
        }
        try {
            // Switching the current version, restarting and switching back on failure all happen
            // in rollbackTo. Its UpdateFailedException becomes a 500 carrying the message.
            appDeployer.rollbackTo(app, String.valueOf(dirName));
            return ResponseEntity.ok(Map.of("success", true, "message", "已回滚到 " + dirName));
        } catch (AppDeployer.UpdateFailedException e) {
            return ResponseEntity.status(500).body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @Operation(summary = "应用更新日志", description = "本机 history.jsonl 中该应用的更新记录（最近 100 条，新的在前）。")
    @GetMapping("/apps/{app}/history")
    public ResponseEntity<?> appHistory(@PathVariable String app) {
        AgentState.AppState a = stateStore.get().getApps().get(app);
        if (a == null) {
            return ResponseEntity.status(404).body(Map.of("success", false, "message", "应用不存在：" + app));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Asks for at most 100 records of this app and writes them out in the order recent returns
        // them.
        for (UpdateHistory.Record r : updateHistory.recent(app, 100)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ts", r.ts == null ? null : FMT.format(r.ts));
            row.put("event", r.event);
            row.put("detail", r.detail);
            rows.add(row);
        }
        return ResponseEntity.ok(Map.of("success", true, "app", app, "history", rows));
    }

    @Operation(summary = "设置最少运行实例数", description = "0=跟随 store；1-9=本机保证至少这么多个实例在线（全部进 nginx 负载均衡）。")
    @PostMapping("/apps/{app}/min-instances")
    public ResponseEntity<?> minInstances(@PathVariable String app, @RequestBody Map<String, Object> body) {
        // The app is checked before the mode, so an unknown app gives 404 even in auto mode.
        AgentState.AppState a = stateStore.get().getApps().get(app);
        if (a == null) {
            return ResponseEntity.status(404).body(Map.of("success", false, "message", "应用不存在：" + app));
        }
        if ("auto".equals(stateStore.get().getMode())) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "message", "当前为自动模式：请先切换到手动（冻结）后再操作"));
        }
        // A missing, blank or non-integer value gives null and therefore a 400, as do values
        // outside 0 to 9.
        Integer value = intOrNull(body.get("minInstances"));
        if (value == null || value < 0 || value > 9) {
            return ResponseEntity.badRequest().body(Map.of("success", false,
                    "message", "minInstances 须在 0-9 之间（0=跟随 store）"));
        }
        // 与 store 期望一致时存为 0，即跟随 store
        int storeValue = a.getStoreInstances() > 0 ? a.getStoreInstances() : a.getInstances();
        boolean follow = (value == storeValue);
        a.setMinInstances(follow ? 0 : value);
        // The new minimum is persisted and logged to history before poll() is called, so the
        // immediate sync acts on it instead of waiting for the next scheduled round.
        stateStore.save();
        updateHistory.append(app, "调整实例数", follow ? ("恢复跟随 store（" + storeValue + " 个实例）") : ("最少运行实例数设为 " + value));
        pollJob.poll();
        return ResponseEntity.ok(Map.of("success", true, "minInstances", value, "message", "已保存并立即同步"));
    }

    @Operation(summary = "起新实例替换旧实例", description = "先起新端口实例并探活，通过后切 nginx 再停旧实例；失败自动停止新实例。")
    @PostMapping("/apps/{app}/replace-instance")
    public ResponseEntity<?> replaceInstance(@PathVariable String app, @RequestBody Map<String, Object> body) {
        if ("auto".equals(stateStore.get().getMode())) {
            return ResponseEntity.status(409).body(Map.of("success", false, "message", "当前为自动模式：请先切换到手动（冻结）后再操作"));
        }
        // Only oldPort is required. A missing or unparsable newPort is passed on as null, and
        // replaceInstance decides what that means.
        Integer oldPort = intOrNull(body.get("oldPort"));
        Integer newPort = intOrNull(body.get("newPort"));
        if (oldPort == null) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", "缺少 oldPort"));
        }
        try {
            appDeployer.replaceInstance(app, oldPort, newPort);
            return ResponseEntity.ok(Map.of("success", true, "message", "实例替换完成"));
        } catch (AppDeployer.UpdateFailedException e) {
            return ResponseEntity.status(500).body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    @Operation(summary = "滚动替换全部实例", description = "对每个实例依次起新→探活→切 nginx→停旧，直到全部换掉；失败保留旧实例。")
    @PostMapping("/apps/{app}/roll-replace")
    public ResponseEntity<?> rollReplace(@PathVariable String app) {
        if ("auto".equals(stateStore.get().getMode())) {
            return ResponseEntity.status(409).body(Map.of("success", false, "message", "当前为自动模式：请先切换到手动（冻结）后再操作"));
        }
        try {
            // All per-instance start, probe and switch steps happen in rollReplaceAll. A failure
            // there becomes a 500 with its message.
            appDeployer.rollReplaceAll(app);
            return ResponseEntity.ok(Map.of("success", true, "message", "滚动替换完成"));
        } catch (AppDeployer.UpdateFailedException e) {
            return ResponseEntity.status(500).body(Map.of("success", false, "message", e.getMessage()));
        }
    }

    /**
     * Accepts JSON numbers or numeric strings and trims them first, so " 3 " gives 3. Values that
     * Integer.valueOf rejects, such as 3.5 (text "3.5") or "abc", give null rather than an
     * exception.
     */
    private Integer intOrNull(Object value) {
        try {
            return (value == null || String.valueOf(value).isBlank()) ? null : Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Operation(summary = "最近事件", description = "本机待补报事件队列（只读）。")
    @GetMapping("/events")
    public Map<String, Object> events() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Lists the events still pending in the queue; nothing is removed or marked by this call.
        for (EventQueue.EventRecord e : eventQueue.pending()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("kind", e.kind);
            row.put("eventType", e.eventType);
            row.put("app", e.appCode);
            row.put("detail", e.detail);
            row.put("mode", e.mode);
            row.put("ts", e.ts == null ? null : FMT.format(e.ts));
            rows.add(row);
        }
        return Map.of("success", true, "events", rows);
    }

    @Operation(summary = "立即同步", description = "不等下一轮定时，立刻向 store 同步一次。")
    @PostMapping("/sync")
    public Map<String, Object> sync() {
        // After the poll, the state is read again so the response carries the sync time and store
        // error as they stand once poll() returns.
        pollJob.poll();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("message", "已触发一次同步");
        out.put("lastSyncAt", stateStore.get().getLastSyncAt() == null ? null : FMT.format(stateStore.get().getLastSyncAt()));
        out.put("lastStoreError", stateStore.get().getLastStoreError());
        return out;
    }

    @Operation(summary = "强制切换手动（冻结）", description = "暂停全部自动更新；本机界面或 API 可再恢复。")
    @PostMapping("/mode/freeze")
    public Map<String, Object> freeze() {
        AgentState st = stateStore.get();
        // Override mode can be left only from the store side. Any other mode is set to manual,
        // even when it already is, and a mode event is queued each time.
        if ("override".equals(st.getMode())) {
            return Map.of("success", false, "message", "当前为覆盖模式（手动上传过 jar），请到 store 后台恢复自动");
        }
        st.setMode("manual");
        stateStore.save();
        // The mode is saved first and then queued as an event, so the change is also reported
        // onward rather than kept only locally.
        eventQueue.append(EventQueue.EventRecord.mode("manual"));
        return Map.of("success", true, "mode", "manual");
    }

    @Operation(summary = "恢复自动", description = "仅冻结（manual）可恢复；覆盖（override）必须到 store 后台。")
    @PostMapping("/mode/auto")
    public Map<String, Object> auto() {
        AgentState st = stateStore.get();
        // Mirrors freeze: override is refused, and any other mode becomes auto with a saved state
        // and a queued event.
        if ("override".equals(st.getMode())) {
            return Map.of("success", false, "message", "当前为覆盖模式，请到 store 后台恢复自动");
        }
        st.setMode("auto");
        stateStore.save();
        eventQueue.append(EventQueue.EventRecord.mode("auto"));
        return Map.of("success", true, "mode", "auto");
    }

    @Operation(summary = "手动上传 jar", description = "蓝绿替换该应用（新端口先起并探活，再切 nginx、停旧端口）；成功后主机切覆盖模式（停止自动更新，store 后台才能恢复）。本地应用保持手动模式。")
    @PostMapping("/apps/{app}/upload")
    public ResponseEntity<?> upload(@PathVariable String app, @RequestPart("file") MultipartFile file) {
        // A jar may be uploaded only outside auto mode; both manual and override modes let it
        // through.
        if ("auto".equals(stateStore.get().getMode())) {
            return ResponseEntity.status(409).body(Map.of("success", false,
                    "message", "当前为自动模式：请先切换到手动（冻结）后再上传"));
        }
        if (file == null || file.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", "请上传 jar 文件"));
        }
        // 基本校验：文件名以 .jar 结尾
        String name = file.getOriginalFilename() == null ? "" : file.getOriginalFilename();
        if (!name.toLowerCase().endsWith(".jar")) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", "只支持 .jar 文件"));
        }
        // The stream is closed once applyManual returns or throws. An IllegalArgumentException
        // from it becomes a 400, a deployment failure or a read error becomes a 500.
        try (InputStream in = file.getInputStream()) {
            appDeployer.applyManual(app, in);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("success", false, "message", e.getMessage()));
        } catch (AppDeployer.UpdateFailedException e) {
            return ResponseEntity.status(500).body(Map.of("success", false,
                    "message", "手动更新失败（已回退）：" + e.getMessage()));
        } catch (IOException e) {
            return ResponseEntity.status(500).body(Map.of("success", false,
                    "message", "读取上传文件失败：" + e.getMessage()));
        }
        // 按更新后的实际 mode 给反馈
        String msg = "override".equals(stateStore.get().getMode())
                ? "手动更新完成，已切换为覆盖模式（停止自动更新）"
                : "手动更新完成（本地应用，保持手动模式）";
        return ResponseEntity.ok(Map.of("success", true, "message", msg));
    }

    @Operation(summary = "修改设置", description = "空值表示不修改；字段：storeUrl/productToken/knowallUrl/knowallToken/nginxConfigUrl/nginxConfigToken/upstreamAddress/pollIntervalSeconds。")
    @PutMapping("/settings")
    public ResponseEntity<?> settings(@RequestBody Map<String, String> values) {
        // Only the poll interval is validated here: "9" and "ten" give 400, "10" passes, and a
        // number too large for int also fails parsing and gets the "must be an integer" message.
        String poll = values.get("pollIntervalSeconds");
        if (poll != null && !poll.isBlank()) {
            try {
                if (Integer.parseInt(poll) < 10) {
                    return ResponseEntity.badRequest().body(Map.of("success", false,
                            "message", "轮询间隔不能小于 10 秒"));
                }
            } catch (NumberFormatException e) {
                return ResponseEntity.badRequest().body(Map.of("success", false,
                        "message", "轮询间隔必须是整数"));
            }
        }
        // The whole map, blank values included, is handed to saveSettings, which per the
        // description treats empty values as "leave unchanged".
        configService.saveSettings(values);
        return ResponseEntity.ok(Map.of("success", true, "message", "设置已保存（下轮同步生效）"));
    }

    private List<Map<String, Object>> appSummaries() {
        List<Map<String, Object>> apps = new ArrayList<>();
        // Rows follow the iteration order of the state's app map. The ports list is included as
        // stored, which may be null.
        for (Map.Entry<String, AgentState.AppState> en : stateStore.get().getApps().entrySet()) {
            AgentState.AppState a = en.getValue();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("app", en.getKey());
            row.put("version", a.getVersion());
            row.put("build", a.getBuildNo());
            row.put("instances", a.getInstances());
            row.put("portRange", a.getPortRange());
            row.put("ports", a.getPorts());
            row.put("lastResult", a.getLastResult());
            // A null last-update time stays null instead of being formatted.
            row.put("lastUpdateAt", a.getLastUpdateAt() == null ? null : FMT.format(a.getLastUpdateAt()));
            apps.add(row);
        }
        return apps;
    }
}
