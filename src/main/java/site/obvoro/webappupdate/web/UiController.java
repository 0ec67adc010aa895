/*
 * Spring MVC controller for the agent's web console: the dashboard, settings, manual sync, help,
 * the per-app detail page and per-instance operations such as restart, stop, heap dump, JVM
 * diagnostics and systemd logs. Every handler starts from the shared AgentState returned by
 * StateStore. Instance endpoints first check that the app exists and that the port is in its ports
 * list, and the state-changing instance operations are refused while the mode is "auto". When
 * state is changed it is written back with stateStore.save() before nginx or the update history is
 * touched. Form posts end with a redirect that carries a one-shot flash message, while downloads
 * write straight to the HttpServletResponse and return null or void.
 */
package site.obvoro.webappupdate.web;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.AppDeployer;
import site.obvoro.webappupdate.deploy.HeapDumpService;
import site.obvoro.webappupdate.deploy.JvmDiagnosticsService;
import site.obvoro.webappupdate.deploy.NginxManager;
import site.obvoro.webappupdate.deploy.PortRange;
import site.obvoro.webappupdate.deploy.ProcessRunner;
import site.obvoro.webappupdate.deploy.SystemdManager;
import site.obvoro.webappupdate.host.HostMetricsService;
import site.obvoro.webappupdate.schedule.PollJob;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.EventQueue;
import site.obvoro.webappupdate.state.StateStore;
import site.obvoro.webappupdate.state.UpdateHistory;

/**
 * Web 界面：控制台首页、登录、设置、立即同步、使用说明，以及应用/实例运维页面。
 */
@Controller
public class UiController {

    /**
     * One shared formatter serves every request, because DateTimeFormatter is immutable and
     * thread-safe. The zone is required because an Instant carries no zone, and formatting its
     * date fields without one would throw.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final StateStore stateStore;
    private final EventQueue eventQueue;
    private final ConfigService configService;
    private final WebappUpdateProperties properties;
    private final PollJob pollJob;
    private final UpdateHistory updateHistory;
    private final SystemdManager systemdManager;
    private final HeapDumpService heapDumpService;
    private final JvmDiagnosticsService jvmDiagnosticsService;
    private final HostMetricsService hostMetricsService;
    private final NginxManager nginxManager;
    private final AppDeployer appDeployer;
    /**
     * Build version shown in every page header; "dev" when no build information is available.
     */
    private final String version;

    UiController(StateStore stateStore, EventQueue eventQueue, ConfigService configService,
                 WebappUpdateProperties properties, PollJob pollJob, UpdateHistory updateHistory,
                 SystemdManager systemdManager, HeapDumpService heapDumpService,
                 JvmDiagnosticsService jvmDiagnosticsService, HostMetricsService hostMetricsService,
                 NginxManager nginxManager, AppDeployer appDeployer, ObjectProvider<BuildProperties> buildProperties) {
        this.stateStore = stateStore;
        this.eventQueue = eventQueue;
        this.configService = configService;
        this.properties = properties;
        this.pollJob = pollJob;
        this.updateHistory = updateHistory;
        this.systemdManager = systemdManager;
        this.heapDumpService = heapDumpService;
        this.jvmDiagnosticsService = jvmDiagnosticsService;
        this.hostMetricsService = hostMetricsService;
        this.nginxManager = nginxManager;
        this.appDeployer = appDeployer;
        // getIfAvailable returns null when no BuildProperties bean exists, so the label falls back
        // to "dev" instead of failing at startup.
        this.version = buildProperties.getIfAvailable() == null
                ? "dev" : buildProperties.getIfAvailable().getVersion();
    }

    // ---------- 页面 ----------

    /** 控制台首页 */
    @GetMapping("/")
    public String index(Model model, @AuthenticationPrincipal Object principal) {
        // The state is read once, so every dashboard field below comes from the same object
        // reference.
        AgentState state = stateStore.get();
        model.addAttribute("version", version);
        // Spring Security's anonymous authentication uses the string "anonymousUser" as its
        // principal, so that value counts as logged out just like null.
        model.addAttribute("isLoggedIn", principal != null && !"anonymousUser".equals(principal));
        model.addAttribute("uiUser", properties.getUiUsername());

        // 控制台顶部信息（主机编码、启动时间、Nginx 目标、磁盘空间）
        model.addAttribute("hostCode", state.getHostCode() == null ? "未注册" : state.getHostCode());
        // Registration is judged only by hostCode being non-null, so a blank hostCode still counts
        // as registered.
        model.addAttribute("isRegistered", state.getHostCode() != null);
        // 注册状态卡：产品名称
        model.addAttribute("product", state.getProduct() == null ? "" : state.getProduct());
        // The RuntimeMXBean start time is in epoch millis and belongs to this agent's JVM, not to
        // the host; the host uptime is shown separately in hostMetrics.
        model.addAttribute("startedText",
                FMT.format(Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime())));
        model.addAttribute("workDir", properties.getWorkDir());
        // nginxConfigUrl() must not return null here, because isBlank is called on it directly. A
        // blank value shows the "not configured" text instead of the URL.
        model.addAttribute("nginxTarget", configService.nginxConfigUrl().isBlank()
                ? "未配置 nginx-config" : "nginx-config " + configService.nginxConfigUrl());
        // Rounded GB figure for the work directory's disk; it is 0 when the file store cannot be
        // read (see diskFreeGb).
        model.addAttribute("diskFreeGb", diskFreeGb());

        // 主机系统信息面板：每次访问实时采集
        HostMetricsService.Snapshot host = hostMetricsService.snapshot();
        // A LinkedHashMap keeps insertion order, so a template that iterates the map shows the
        // rows in the order they are put here.
        Map<String, Object> hostMetrics = new LinkedHashMap<>();
        hostMetrics.put("hostname", host.hostname());
        hostMetrics.put("os", host.os() + "（内核 " + host.kernel() + "，" + host.arch() + "）");
        hostMetrics.put("cpu", host.cpuModel() + " × " + host.cpuCores() + " 核");
        hostMetrics.put("cpuCores", host.cpuCores());
        // Locale.ROOT forces a dot as the decimal separator whatever the server locale is, giving
        // text such as "0.52 / 0.40 / 0.35".
        hostMetrics.put("load", String.format(Locale.ROOT, "%.2f / %.2f / %.2f",
                host.load1(), host.load5(), host.load15()));
        // The one-minute load is turned into a percentage of the core count by HostMetricsService.
        // Math.round on a double yields a long, so the template receives a whole number.
        hostMetrics.put("cpuPercent",
                Math.round(HostMetricsService.cpuLoadPercent(host.load1(), host.cpuCores())));
        // Builds text of the form "used / total（pct%）", with both byte counts formatted by
        // HostMetricsService.formatBytes. The numeric percent is also stored on its own under
        // memPercent.
        hostMetrics.put("mem", HostMetricsService.formatBytes(host.memUsedBytes()) + " / "
                + HostMetricsService.formatBytes(host.memTotalBytes()) + "（"
                + HostMetricsService.percent(host.memUsedBytes(), host.memTotalBytes()) + "%）");
        hostMetrics.put("memPercent",
                HostMetricsService.percent(host.memUsedBytes(), host.memTotalBytes()));
        hostMetrics.put("disk", HostMetricsService.formatBytes(host.diskUsedBytes()) + " / "
                + HostMetricsService.formatBytes(host.diskTotalBytes()) + "（"
                + HostMetricsService.percent(host.diskUsedBytes(), host.diskTotalBytes()) + "%）");
        hostMetrics.put("diskPercent",
                HostMetricsService.percent(host.diskUsedBytes(), host.diskTotalBytes()));
        hostMetrics.put("diskFree", HostMetricsService.formatBytes(host.diskFreeBytes()));
        // Combined resident memory of the managed app instances, followed by the number of
        // instances it covers.
        hostMetrics.put("appMem", HostMetricsService.formatBytes(host.appResidentBytes())
                + "（" + host.appInstanceCount() + " 个实例）");
        hostMetrics.put("uptime", HostMetricsService.formatUptime(host.uptimeSeconds()));
        hostMetrics.put("workDir", host.workDir());
        model.addAttribute("hostMetrics", hostMetrics);

        // 状态卡
        model.addAttribute("mode", state.getMode());
        // modeText turns the raw mode into a label; the raw value is kept alongside it for
        // template logic.
        model.addAttribute("modeText", modeText(state.getMode()));
        model.addAttribute("lastSyncText",
                state.getLastSyncAt() == null ? "尚未同步" : FMT.format(state.getLastSyncAt()));
        model.addAttribute("storeError", state.getLastStoreError());
        model.addAttribute("knowallError", state.getLastKnowallError());
        model.addAttribute("storeConfigured", configService.isStoreConfigured());
        model.addAttribute("knowallConfigured", configService.isKnowallConfigured());
        // Only the count of queued events is shown, not their content.
        model.addAttribute("pendingEvents", eventQueue.pending().size());

        // 设置区（预填；令牌仅回显 mask 值）
        model.addAttribute("storeUrl", configService.storeUrl());
        // Stored tokens are never put into the model in clear; only the output of
        // ConfigService.mask reaches the page.
        model.addAttribute("productTokenMasked", ConfigService.mask(configService.productToken()));
        model.addAttribute("knowallUrl", configService.knowallUrl());
        model.addAttribute("knowallTokenMasked", ConfigService.mask(configService.knowallToken()));
        model.addAttribute("upstreamAddress", configService.upstreamAddress());
        model.addAttribute("nginxConfigUrl", configService.nginxConfigUrl());
        model.addAttribute("nginxConfigTokenMasked", ConfigService.mask(configService.nginxConfigToken()));
        model.addAttribute("pollIntervalSeconds", configService.pollIntervalSeconds());

        // 已托管应用 + 实例端口
        List<Map<String, Object>> apps = new ArrayList<>();
        // One row per managed app, in the iteration order of the map returned by getApps().
        for (Map.Entry<String, AgentState.AppState> entry : state.getApps().entrySet()) {
            AgentState.AppState app = entry.getValue();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("code", entry.getKey());
            // A null or blank version shows as a dash, so a template never prints an empty cell.
            row.put("version", app.getVersion() == null || app.getVersion().isBlank()
                    ? "—" : app.getVersion());
            row.put("build", app.getBuildNo());
            row.put("instances", app.getInstances());
            // portText prefers the recorded ports and otherwise derives them from the port range.
            row.put("ports", portText(app));
            row.put("lastUpdateText", app.getLastUpdateAt() == null ? "—" : FMT.format(app.getLastUpdateAt()));
            row.put("lastResult", app.getLastResult() == null ? "" : app.getLastResult());
            apps.add(row);
        }
        model.addAttribute("apps", apps);

        // 最近操作：主机级近 20 条（跨所有应用）
        model.addAttribute("recentHistory", historyRows(updateHistory.recent(null, 20)));

        // 部署配置只读展示
        model.addAttribute("appRunUser", properties.getAppRunUser());

        // View name resolved by the template engine; all attributes above must exist for it to
        // render.
        return "index";
    }

    /**
     * Only renders the login page; this controller does not process the submitted credentials.
     */
    @GetMapping("/login")
    public String login() {
        return "login";
    }

    /** 保存设置：仅保存，下轮同步生效 */
    @PostMapping("/settings")
    public String saveSettings(@AuthenticationPrincipal Object principal,
                               @RequestParam Map<String, String> form,
                               RedirectAttributes ra) {
        // The whole request parameter map is handed to ConfigService, which decides which keys are
        // stored. Nothing here runs a sync, so the new values apply on the next poll.
        configService.saveSettings(form);
        ra.addFlashAttribute("okMessage", "设置已保存（下轮同步生效）");
        // Redirect after POST, so a browser refresh does not resubmit the form; the flash
        // attribute survives exactly one redirect.
        return "redirect:/settings";
    }

    /** 立即同步：手动触发一次轮询 */
    @PostMapping("/sync-now")
    public String syncNow(RedirectAttributes ra) {
        // Without a store address and product token no poll is attempted, and the user is sent
        // back to the dashboard with an error.
        if (!configService.isStoreConfigured()) {
            ra.addFlashAttribute("errorMessage", "请先配置 store 地址与产品令牌");
            return "redirect:/";
        }
        try {
            // The poll runs synchronously on the request thread, so the redirect is only sent
            // after it returns or throws.
            pollJob.poll();
            ra.addFlashAttribute("okMessage", "已触发一次同步");
        } catch (Exception e) {
            // Any exception becomes a flash message; an exception without a message shows as
            // "同步失败：null".
            ra.addFlashAttribute("errorMessage", "同步失败：" + e.getMessage());
        }
        return "redirect:/";
    }

    /** 右上角「强制切换手动（冻结）」：规则同 API，覆盖模式下拒绝 */
    @PostMapping("/mode/freeze")
    public String freeze(RedirectAttributes ra) {
        return switchMode("manual", "已切换为手动（冻结）模式，自动更新已暂停", ra);
    }

    /** 右上角「恢复自动」：仅冻结（manual）可恢复；覆盖（override）必须到 store 后台 */
    @PostMapping("/mode/auto")
    public String auto(RedirectAttributes ra) {
        return switchMode("auto", "已恢复自动模式", ra);
    }

    private String switchMode(String mode, String okText, RedirectAttributes ra) {
        AgentState st = stateStore.get();
        if ("override".equals(st.getMode())) {
            ra.addFlashAttribute("errorMessage", "当前为覆盖模式（手动上传过 jar），请到 store 后台恢复自动");
            return "redirect:/";
        }
        st.setMode(mode);
        stateStore.save();
        eventQueue.append(EventQueue.EventRecord.mode(mode));
        ra.addFlashAttribute("okMessage", okText);
        return "redirect:/";
    }

    /** 工作目录所在磁盘的可用空间（GB，保留一位小数），读取失败时为 0 */
    private double diskFreeGb() {
        try {
            // Usable bytes divided by 2^30 gives GiB; multiplying by 10, rounding and dividing by
            // 10 keeps one decimal. For example 1.26 GiB becomes 12.6, rounds to 13, and is shown
            // as 1.3.
            return Math.round(Files.getFileStore(Path.of(properties.getWorkDir())).getUsableSpace()
                    / (1024.0 * 1024 * 1024) * 10) / 10.0;
        } catch (Exception e) {
            // Any failure, including an invalid work directory path, yields 0, which the page
            // cannot tell apart from a full disk.
            return 0;
        }
    }

    /** 设置页：服务器配置（store/knowall/nginx 地址 + 轮询周期） */
    @GetMapping("/settings")
    public String settings(Model model) {
        // Fills the same settings fields as the dashboard, so both pages show identical pre-filled
        // values and masked tokens.
        AgentState state = stateStore.get();
        model.addAttribute("version", version);
        model.addAttribute("mode", state.getMode());
        model.addAttribute("modeText", modeText(state.getMode()));
        // 设置区（预填；令牌仅回显 mask 值）
        model.addAttribute("storeUrl", configService.storeUrl());
        model.addAttribute("productTokenMasked", ConfigService.mask(configService.productToken()));
        model.addAttribute("knowallUrl", configService.knowallUrl());
        model.addAttribute("knowallTokenMasked", ConfigService.mask(configService.knowallToken()));
        model.addAttribute("upstreamAddress", configService.upstreamAddress());
        model.addAttribute("nginxConfigUrl", configService.nginxConfigUrl());
        model.addAttribute("nginxConfigTokenMasked", ConfigService.mask(configService.nginxConfigToken()));
        model.addAttribute("pollIntervalSeconds", configService.pollIntervalSeconds());
        return "settings";
    }

    /** 使用说明 */
    @GetMapping("/help")
    public String help() {
        return "help";
    }

    // ---------- 实例级运维：重启 / 关闭 / 堆转储 ----------

    /**
     * 手动重启单个实例（systemd 单元重启）。
     * 自动模式下拒绝。
     */
    @PostMapping("/apps/{app}/instances/{port}/restart")
    public String restartInstance(@PathVariable String app, @PathVariable int port,
                                  RedirectAttributes ra) {
        // The mode is compared with the exact string "auto"; in that mode the redirect carries an
        // error and systemd is never called.
        if ("auto".equals(stateStore.get().getMode())) {
            ra.addFlashAttribute("errorMessage",
                    "当前为自动模式：请先切换为手动（冻结）后再重启实例");
            return "redirect:/apps/" + app;
        }
        // The app is looked up by its path code; a missing app and an unknown port give the same
        // "instance does not exist" error.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        // getPorts() must be non-null for a known app, since contains is called on it directly.
        // The int port is autoboxed, so the match is by Integer equality.
        if (appState == null || !appState.getPorts().contains(port)) {
            ra.addFlashAttribute("errorMessage", "实例不存在：" + app + "@" + port);
            return "redirect:/apps/" + app;
        }
        // Restarts the systemd unit for this app and port and waits for its result; the unit
        // naming is left to SystemdManager.
        ProcessRunner.Result result = systemdManager.restart(app, port);
        if (result.isOk()) {
            // History is written only when systemd reports success; on failure only the result
            // text reaches the user.
            updateHistory.append(app, "实例重启", "端口 " + port + " 已重启");
            ra.addFlashAttribute("okMessage", "实例 " + app + "@" + port + " 已重启");
        } else {
            ra.addFlashAttribute("errorMessage", "重启失败：" + result.text());
        }
        return "redirect:/apps/" + app;
    }

    /** 通知关闭单个实例（SIGTERM） */
    @PostMapping("/apps/{app}/instances/{port}/stop")
    public String stopInstance(@PathVariable String app, @PathVariable int port,
                               RedirectAttributes ra) {
        // Graceful stop: delegates to the shared stop logic with force set to false.
        return stopInstance(app, port, false, ra);
    }

    /** 强制关闭单个实例（SIGKILL） */
    @PostMapping("/apps/{app}/instances/{port}/force-stop")
    public String forceStopInstance(@PathVariable String app, @PathVariable int port,
                                    RedirectAttributes ra) {
        // Same checks and state changes as a graceful stop, but uses SystemdManager.forceStop.
        return stopInstance(app, port, true, ra);
    }

    /**
     * 关闭单个实例并从 nginx upstream 移出；自动模式下拒绝，且不能关闭最后一个实例。
     */
    private String stopInstance(String app, int port, boolean force, RedirectAttributes ra) {
        // The guards mirror restartInstance: auto mode is refused first, then an unknown app or
        // port.
        if ("auto".equals(stateStore.get().getMode())) {
            ra.addFlashAttribute("errorMessage",
                    "当前为自动模式：请先切换为手动（冻结）后再关闭实例");
            return "redirect:/apps/" + app;
        }
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            ra.addFlashAttribute("errorMessage", "实例不存在：" + app + "@" + port);
            return "redirect:/apps/" + app;
        }
        // 最后一个实例不可关闭：始终至少保留 1 个实例提供服务
        if (appState.getPorts().size() <= 1) {
            ra.addFlashAttribute("errorMessage", "至少需要保留一个实例，不能关闭最后一个");
            return "redirect:/apps/" + app;
        }
        // If systemd reports a failed stop or kill, state and nginx stay unchanged and the instance
        // stays tracked.
        ProcessRunner.Result result;
        if (force) {
            result = systemdManager.forceStop(app, port);
        } else {
            result = systemdManager.stop(app, port);
        }
        if (!result.isOk()) {
            ra.addFlashAttribute("errorMessage", "关闭失败：" + result.text());
            return "redirect:/apps/" + app;
        }

        // 先更新并保存端口成员，再改 nginx upstream
        List<Integer> ports = new ArrayList<>(appState.getPorts());
        ports.remove((Integer) port);
        appState.setPorts(ports);
        // 手动关闭的端口登记在 closedPorts
        appState.getClosedPorts().add(port);
        // The state is saved before nginx is changed. If apply then fails, the stopped port is
        // already gone from state, the user sees a partial-success error, and no history entry is
        // written.
        stateStore.save();
        try {
            // Receives only the remaining ports. For example, stopping 8082 out of [8081, 8082,
            // 8083] calls apply(app, [8081, 8083]).
            nginxManager.apply(app, ports);
        } catch (Exception e) {
            ra.addFlashAttribute("errorMessage",
                    "实例已关闭，但 nginx upstream 更新失败：" + e.getMessage());
            return "redirect:/apps/" + app;
        }
        // The same force flag selects both the user message and the history event name, so the
        // history shows which signal was used.
        String how = force ? "强制关闭（SIGKILL）" : "通知关闭（SIGTERM）";
        updateHistory.append(app, force ? "强制关闭实例" : "通知关闭实例",
                "端口 " + port + " 已" + how + "并移出 nginx（手动模式下不会自动拉起）");
        ra.addFlashAttribute("okMessage",
                "实例 " + app + "@" + port + " 已" + how + "；恢复自动模式时会按配置补齐");
        return "redirect:/apps/" + app;
    }

    /**
     * 生成堆转储，完成后在浏览器触发下载；自动模式下拒绝。
     */
    @PostMapping("/apps/{app}/instances/{port}/heapdump")
    public String heapDump(@PathVariable String app, @PathVariable int port,
                           RedirectAttributes ra, HttpServletResponse response) throws IOException {
        // Heap dumps are refused in auto mode and for unknown instances, the same as restart and
        // stop.
        if ("auto".equals(stateStore.get().getMode())) {
            ra.addFlashAttribute("errorMessage",
                    "当前为自动模式：请先切换为手动（冻结）后再生成堆转储");
            return "redirect:/apps/" + app;
        }
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            ra.addFlashAttribute("errorMessage", "实例不存在：" + app + "@" + port);
            return "redirect:/apps/" + app;
        }
        Path file;
        try {
            // The dump is written to a file first; a HeapDumpException means there is nothing to
            // stream or delete.
            file = heapDumpService.dump(app, port);
        } catch (HeapDumpService.HeapDumpException e) {
            ra.addFlashAttribute("errorMessage", "堆转储失败：" + e.getMessage());
            return "redirect:/apps/" + app;
        }
        try {
            // The headers must be set before any byte is copied, since the response is committed
            // once the output stream starts sending. The content length comes from the file size
            // on disk.
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + file.getFileName() + "\"");
            response.setContentLengthLong(Files.size(file));
            // Files.copy streams the file to the response without reading it fully into memory,
            // which matters for dumps as large as the heap.
            Files.copy(file, response.getOutputStream());
            response.flushBuffer();
            // History is appended only after the copy and flush succeed; an IOException skips it,
            // yet the finally block still deletes the file.
            updateHistory.append(app, "堆转储", "端口 " + port + " 已生成并下载堆转储");
        } finally {
            heapDumpService.delete(file); // 传完即删，避免堆积磁盘
        }
        // Returning null from a handler that took an HttpServletResponse tells Spring MVC the
        // response is already handled, so no view is rendered.
        return null; // 响应已输出为下载内容
    }

    /** 诊断命令的纯文本输出直返浏览器；download=1 时作为附件下载 */
    private void diagnosticsText(String app, int port, HttpServletResponse response, String label,
                                 String download, Supplier<String> produce) throws IOException {
        // An unknown instance gets a bare 404 through sendError instead of an exception, because
        // this helper writes raw text instead of a page.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            response.sendError(HttpStatus.NOT_FOUND.value());
            return;
        }
        String output;
        try {
            // Supplier.get cannot throw checked exceptions, so the DiagnosticsException caught
            // here is unchecked; any other runtime exception propagates to Spring.
            output = produce.get();
        } catch (JvmDiagnosticsService.DiagnosticsException e) {
            // The status becomes 500, but the body is still plain text holding the error message,
            // and the download header is still added when requested.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            output = e.getMessage();
        }
        response.setContentType("text/plain;charset=UTF-8");
        // Only the exact value "1" triggers an attachment; for example download=true is shown
        // inline in the browser.
        if ("1".equals(download)) {
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + app + "-" + port + "-" + label + ".txt\"");
        }
        // The content type with its charset is set before getWriter is called, which the Servlet
        // API requires for the writer to encode in UTF-8.
        response.getWriter().write(output);
    }

    // ---------- 深度诊断：线程 / GC / 类直方图 / 飞行记录（JFR）----------

    /** JVM 深度诊断页：线程转储 / GC 信息 / 类直方图 / 飞行记录 */
    @GetMapping("/apps/{app}/instances/{port}/diagnostics")
    public String diagnostics(@PathVariable String app, @PathVariable int port, Model model) {
        // A ResponseStatusException makes Spring answer 404 with this reason instead of rendering
        // the diagnostics view.
        if (stateStore.get().getApps().get(app) == null
                || !stateStore.get().getApps().get(app).getPorts().contains(port)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "实例不存在：" + app + "@" + port);
        }
        // A pid of 0 or less means no running main process; both pid and memory then show a dash.
        long pid = systemdManager.mainPid(app, port);
        // residentBytes is called even when pid is not positive; only a result above zero is
        // displayed.
        long resident = systemdManager.residentBytes(pid);
        List<Map<String, Object>> files = new ArrayList<>();
        for (JvmDiagnosticsService.DiagnosticFile f : jvmDiagnosticsService.diagnosticFiles(app)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", f.name());
            // Byte counts are shown in MiB with one decimal, so 5242880 bytes becomes "5.0 MB";
            // Locale.ROOT keeps the dot separator.
            row.put("size", String.format(Locale.ROOT, "%.1f MB", f.sizeBytes() / 1024.0 / 1024.0));
            row.put("modified", FMT.format(f.modifiedAt()));
            files.add(row);
        }
        model.addAttribute("app", app);
        model.addAttribute("port", port);
        model.addAttribute("unit", app + "@" + port);
        model.addAttribute("pid", pid > 0 ? String.valueOf(pid) : "—");
        model.addAttribute("memory", resident > 0
                ? String.format(Locale.ROOT, "%.1f MB", resident / 1024.0 / 1024.0) : "—");
        model.addAttribute("systemd", systemdManager.statusText(app, port));
        model.addAttribute("diagnosticFiles", files);
        model.addAttribute("mode", stateStore.get().getMode());
        model.addAttribute("modeText", modeText(stateStore.get().getMode()));
        model.addAttribute("version", version);
        return "jvm-diagnostics";
    }

    /** 线程转储文本：可在页面查看或下载 */
    @GetMapping("/apps/{app}/instances/{port}/thread-dump")
    public void threadDump(@PathVariable String app, @PathVariable int port,
                           @RequestParam(required = false) String download,
                           HttpServletResponse response) throws IOException {
        // The label doubles as part of the download file name; the lambda defers the dump until
        // diagnosticsText has validated the instance.
        diagnosticsText(app, port, response, "thread-dump", download,
                () -> jvmDiagnosticsService.threadDump(app, port));
    }

    /** GC 信息文本 */
    @GetMapping("/apps/{app}/instances/{port}/gc-info")
    public void gcInfo(@PathVariable String app, @PathVariable int port,
                       @RequestParam(required = false) String download,
                       HttpServletResponse response) throws IOException {
        diagnosticsText(app, port, response, "gc-info", download,
                () -> jvmDiagnosticsService.gcInfo(app, port));
    }

    /** 类直方图文本 */
    @GetMapping("/apps/{app}/instances/{port}/histogram")
    public void histogram(@PathVariable String app, @PathVariable int port,
                          @RequestParam(required = false) String download,
                          HttpServletResponse response) throws IOException {
        diagnosticsText(app, port, response, "histogram", download,
                () -> jvmDiagnosticsService.classHistogram(app, port));
    }

    /** 录制 JFR 并流式下载 */
    @PostMapping("/apps/{app}/instances/{port}/jfr")
    public String jfr(@PathVariable String app, @PathVariable int port,
                      @RequestParam(defaultValue = "30") int seconds,
                      RedirectAttributes ra, HttpServletResponse response) throws IOException {
        // Unlike heap dump, JFR recording has no auto-mode check; only the instance must exist.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            ra.addFlashAttribute("errorMessage", "实例不存在：" + app + "@" + port);
            return "redirect:/apps/" + app;
        }
        Path file;
        try {
            // seconds defaults to 30 and is passed through unchanged to recordJfr, which produces
            // the recording file.
            file = jvmDiagnosticsService.recordJfr(app, port, seconds);
        } catch (JvmDiagnosticsService.DiagnosticsException e) {
            ra.addFlashAttribute("errorMessage", "JFR 录制失败：" + e.getMessage());
            // A failed recording returns to the instance's diagnostics page, not the app page, so
            // the user lands back where the request started.
            return "redirect:/apps/" + app + "/instances/" + port + "/diagnostics";
        }
        try {
            response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=\"" + file.getFileName() + "\"");
            response.setContentLengthLong(Files.size(file));
            Files.copy(file, response.getOutputStream());
            response.flushBuffer();
            // As with heap dumps, history is written only after the file has been fully sent.
            updateHistory.append(app, "JFR 录制", "端口 " + port + " 录制 " + seconds + " 秒并下载");
        } finally {
            // 传完即删
            jvmDiagnosticsService.delete(file);
        }
        // Null because the response body already holds the recording.
        return null;
    }

    /** 下载历史诊断文件——流式输出，不整读内存 */
    @GetMapping("/apps/{app}/instances/{port}/diagnostic-file")
    public void diagnosticFile(@PathVariable String app, @PathVariable int port,
                               @RequestParam String name,
                               HttpServletResponse response) throws IOException {
        // The port is used only for this guard; the file itself is resolved from the app and the
        // requested name.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            response.sendError(HttpStatus.NOT_FOUND.value());
            return;
        }
        Path file;
        try {
            // resolveDiagnosticFile decides whether the name maps to a file for this app, and any
            // DiagnosticsException becomes a 404 carrying its message.
            file = jvmDiagnosticsService.resolveDiagnosticFile(app, name);
        } catch (JvmDiagnosticsService.DiagnosticsException e) {
            response.sendError(HttpStatus.NOT_FOUND.value(), e.getMessage());
            return;
        }
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"" + file.getFileName() + "\"");
        // Unlike the JFR and heap dump downloads, the file is not deleted after sending, so
        // historical files stay available for download again.
        response.setContentLengthLong(Files.size(file));
        Files.copy(file, response.getOutputStream());
        response.flushBuffer();
    }

    // ---------- systemd 日志查看（status + journalctl）----------

    /** 实例 systemd 日志页：status + 最近 journal，供手动查排障 */
    @GetMapping("/apps/{app}/instances/{port}/logs")
    public String instanceLogs(@PathVariable String app, @PathVariable int port, Model model) {
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "实例不存在：" + app + "@" + port);
        }
        model.addAttribute("app", app);
        model.addAttribute("port", port);
        model.addAttribute("unit", app + "@" + port);
        model.addAttribute("systemd", systemdManager.statusText(app, port));
        // Shows the last 150 journal lines, the same window the logs/data endpoint returns, so
        // auto-refresh does not change how much is visible.
        model.addAttribute("logs", systemdManager.tailLogs(app, port, 150));
        model.addAttribute("mode", stateStore.get().getMode());
        model.addAttribute("modeText", modeText(stateStore.get().getMode()));
        model.addAttribute("version", version);
        return "instance-logs";
    }

    /** 导出日志：journalctl 最近 1000 行作为 txt 下载 */
    @GetMapping("/apps/{app}/instances/{port}/logs/download")
    public void downloadLogs(@PathVariable String app, @PathVariable int port,
                             HttpServletResponse response) throws IOException {
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            response.sendError(HttpStatus.NOT_FOUND.value());
            return;
        }
        // The export takes 1000 lines, a larger window than the 150 shown on the page.
        String logs = systemdManager.tailLogs(app, port, 1000);
        // Local-time stamp of the form yyyyMMdd-HHmmss, used both in the file name and in the
        // header line of the export.
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneId.systemDefault()).format(Instant.now());
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so the quoted header value stays plain ASCII. For example "my app-8081-…" becomes
        // "my_app-8081-…".
        String filename = (app + "-" + port + "-" + stamp + ".log").replaceAll("[^A-Za-z0-9._-]", "_");
        response.setStatus(200);
        response.setContentType("text/plain;charset=UTF-8");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=\"" + filename + "\"");
        // The body starts with a header naming the unit, the line count and the export stamp, then
        // a blank line, then the log text.
        response.getWriter().write("journalctl -u " + app + "@" + port
                + "（最近 1000 行，导出时间 " + stamp + "）\n\n" + logs);
    }

    /** 日志轮询数据（页面自动刷新用；只读） */
    @GetMapping("/apps/{app}/instances/{port}/logs/data")
    @ResponseBody
    public Map<String, Object> instanceLogsData(@PathVariable String app, @PathVariable int port) {
        // Serialized as JSON through @ResponseBody; an unknown instance raises a 404 instead of
        // returning success=false.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null || !appState.getPorts().contains(port)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "实例不存在：" + app + "@" + port);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // success is always true when a map is returned, because every failure path throws
        // instead.
        out.put("success", true);
        out.put("systemd", systemdManager.statusText(app, port));
        out.put("logs", systemdManager.tailLogs(app, port, 150));
        // Server-side time of this read, so the page can show when the logs were last refreshed.
        out.put("ts", FMT.format(Instant.now()));
        return out;
    }

    // ---------- 实例数手动调整 / 应用详情页 ----------

    /**
     * 调整单个应用的最少运行实例数（1-9），自动模式下拒绝。
     * 与 store 实例数相同时视为恢复跟随 store（存 0）；保存后立即触发一次同步。
     */
    @PostMapping("/apps/{app}/min-instances")
    public String saveMinInstances(@PathVariable String app, @RequestParam int minInstances,
                                   RedirectAttributes ra) {
        // Here the app is checked before the mode, so an unknown app returns to the dashboard even
        // in auto mode.
        AgentState.AppState appState = stateStore.get().getApps().get(app);
        if (appState == null) {
            ra.addFlashAttribute("errorMessage", "应用不存在：" + app);
            return "redirect:/";
        }
        if ("auto".equals(stateStore.get().getMode())) {
            ra.addFlashAttribute("errorMessage",
                    "当前为自动模式：请先在右上角「强制切换手动（冻结）」后再调整实例数");
            return "redirect:/apps/" + app;
        }
        // Values outside 1-9 are rejected before anything is stored.
        if (minInstances < 1 || minInstances > 9) {
            ra.addFlashAttribute("errorMessage", "最少运行实例数须在 1-9 之间");
            return "redirect:/apps/" + app;
        }
        // 与 store 实例数（无则取当前实例数）相同即恢复跟随 store，存 0
        int storeValue = appState.getStoreInstances() > 0
                ? appState.getStoreInstances() : appState.getInstances();
        boolean isFollowStore = (minInstances == storeValue);
        appState.setMinInstances(isFollowStore ? 0 : minInstances);
        // The value is saved before the poll, so the triggered sync already sees the new minimum.
        stateStore.save();
        updateHistory.append(app, "调整实例数", isFollowStore
                ? "恢复跟随 store（" + storeValue + " 个实例）"
                : "最少运行实例数设为 " + minInstances + "，全部实例进 nginx 负载均衡");
        ra.addFlashAttribute("okMessage", isFollowStore
                ? "已恢复跟随 store（" + storeValue + " 个实例），正在立即同步"
                : "最少运行实例数已保存，正在立即同步");
        // The flash message already says a sync is in progress, and the redirect follows whether
        // the poll succeeds or not.
        try {
            pollJob.poll();
        } catch (Exception e) {
            // 立即同步失败不影响已保存的设置
        }
        return "redirect:/apps/" + app;
    }

    /**
     * 滚动替换应用的全部实例。
     */
    @PostMapping("/apps/{app}/roll-replace")
    public String rollReplace(@PathVariable String app, RedirectAttributes ra) {
        try {
            // There is no mode check here; whether a roll is allowed and how it proceeds is up to
            // AppDeployer, and only UpdateFailedException is turned into a message.
            appDeployer.rollReplaceAll(app);
            ra.addFlashAttribute("okMessage", "滚动替换完成：全部实例已更换");
        } catch (AppDeployer.UpdateFailedException e) {
            ra.addFlashAttribute("errorMessage", "滚动替换中断（旧实例继续运行）：" + e.getMessage());
        }
        return "redirect:/apps/" + app;
    }

    /**
     * 本地版本回滚：切回某个已备份的本地版本目录。
     */
    @PostMapping("/apps/{app}/rollback")
    public String rollback(@PathVariable String app,
                           @RequestParam String dirName, RedirectAttributes ra) {
        try {
            // dirName comes from the form unchanged; a failure is reported only through
            // UpdateFailedException.
            appDeployer.rollbackTo(app, dirName);
            ra.addFlashAttribute("okMessage", "已回滚到本地版本：" + dirName);
        } catch (AppDeployer.UpdateFailedException e) {
            ra.addFlashAttribute("errorMessage", "回滚失败：" + e.getMessage());
        }
        return "redirect:/apps/" + app;
    }

    /**
     * 实例替换：替换指定旧端口上的实例；newPort 可选，不传则自动选择新端口。
     */
    @PostMapping("/apps/{app}/replace-instance")
    public String replaceInstance(@PathVariable String app,
                                  @RequestParam int oldPort,
                                  @RequestParam(required = false) Integer newPort,
                                  RedirectAttributes ra) {
        try {
            // A null newPort leaves the choice of the new port to AppDeployer, and the success
            // message says so.
            appDeployer.replaceInstance(app, oldPort, newPort);
            ra.addFlashAttribute("okMessage", "实例替换完成：端口 " + oldPort + " 已切换并停用"
                    + (newPort == null ? "（新端口自动选择）" : " → " + newPort));
        } catch (AppDeployer.UpdateFailedException e) {
            ra.addFlashAttribute("errorMessage", "替换失败（旧实例继续运行）：" + e.getMessage());
        }
        return "redirect:/apps/" + app;
    }

    /** 单个应用的实例表 + 本地版本备份 + 回滚入口 */
    @GetMapping("/apps/{app}")
    public String appDetail(@PathVariable String app, Model model) {
        AgentState state = stateStore.get();
        AgentState.AppState appState = state.getApps().get(app);
        if (appState == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "应用不存在：" + app);
        }
        model.addAttribute("app", app);
        model.addAttribute("appState", appState);

        // 最少运行实例数卡（自动模式下不可编辑）
        model.addAttribute("isAutoMode", "auto".equals(state.getMode()));
        // 当前实例数：手动设最少优先，否则 store 的实例数（跟随 store）
        int effectiveInstances = appState.getMinInstances() > 0 ? appState.getMinInstances()
                : appState.getStoreInstances() > 0 ? appState.getStoreInstances() : appState.getInstances();
        model.addAttribute("effectiveInstances", effectiveInstances);
        // 未手动设置最少实例数（minInstances=0）即跟随 store
        model.addAttribute("isFollowStoreInstances", appState.getMinInstances() == 0);

        // ports → 实例表（systemd 单元 / PID / 内存）
        List<Map<String, Object>> instances = instanceRows(app, appState);
        model.addAttribute("instances", instances);

        // 本地版本备份列表
        List<Map<String, Object>> versionRows = new ArrayList<>();
        for (AppDeployer.LocalVersion v : appDeployer.localVersions(app)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dirName", v.dirName());
            row.put("version", v.version());
            row.put("build", v.build());
            row.put("size", String.format(Locale.ROOT, "%.1f MB", v.sizeBytes() / 1024.0 / 1024.0));
            row.put("modified", FMT.format(v.modifiedAt()));
            row.put("current", v.current());
            versionRows.add(row);
        }

        // 目录对照：应用 current 目录、当前正式版目录、实际运行目录（进程 cwd）
        String appCurrentDir = Path.of(properties.getWorkDir(), "apps", app, "current").toString();
        // 当前正式版：current=true 的那条版本目录
        String currentVersionDirName = versionRows.stream()
                .filter(row -> Boolean.TRUE.equals(row.get("current")))
                .map(row -> String.valueOf(row.get("dirName")))
                .findFirst().orElse(null);
        // Null when no local version is flagged current; otherwise the path is
        // workDir/apps/<app>/versions/<dirName>.
        String currentVersionPath = currentVersionDirName == null ? null
                : Path.of(properties.getWorkDir(), "apps", app, "versions", currentVersionDirName).toString();
        String runningCwd = null; // 实际运行目录：取第一个可读的运行中实例进程 cwd
        // Uses the pid strings produced by instanceRows: rows showing "—" are skipped, and an
        // error row has no pid key, so it is skipped as null.
        for (Map<String, Object> row : instances) {
            Object pidObj = row.get("pid");
            if (pidObj == null || "—".equals(pidObj)) continue; // 实例未启动，无进程可读
            try {
                // processCwd may return null, in which case the loop moves on to the next
                // instance.
                runningCwd = systemdManager.processCwd(Long.parseLong(String.valueOf(pidObj)));
            } catch (NumberFormatException ignored) {
                // malformed pid, try next
            }
            if (runningCwd != null) break;
        }
        model.addAttribute("appCurrentDir", appCurrentDir);
        model.addAttribute("currentVersionPath", currentVersionPath);
        model.addAttribute("runningCwd", runningCwd);

        model.addAttribute("localVersions", versionRows);
        // Number of local versions kept, shown read-only next to the backup list.
        model.addAttribute("keepVersions", properties.getKeepVersions());

        // 应用级最近操作
        model.addAttribute("history", historyRows(updateHistory.recent(app, 100)));

        model.addAttribute("hostCode", state.getHostCode());
        model.addAttribute("mode", state.getMode());
        model.addAttribute("modeText", modeText(state.getMode()));
        model.addAttribute("version", version);
        return "app-detail";
    }

    // ---------- 辅助 ----------

    /** 把端口列表渲染成"8081、8082"文本，未配置端口范围时显示 — */
    private String portText(AgentState.AppState app) {
        // Without a port range the text is a dash even if ports are recorded.
        if (app.getPortRange() == null || app.getPortRange().isBlank()) {
            return "—";
        }
        try {
            // Recorded ports win; otherwise ports are derived from the range for at least one
            // instance, so instances 0 still yields one port.
            var ps = (app.getPorts() == null || app.getPorts().isEmpty())
                    ? PortRange.portsFor(app.getPortRange(), Math.max(1, app.getInstances()))
                    : app.getPorts();
            // Joins the ports with "、", so [8081, 8082] becomes "8081、8082"; an empty list gives a
            // dash.
            return ps.stream().map(String::valueOf).reduce((a, b) -> a + "、" + b).orElse("—");
        } catch (Exception e) {
            // Any exception, such as a range that PortRange cannot parse, falls back to showing
            // the raw range text.
            return app.getPortRange(); // 端口范围不合法时退回原文展示
        }
    }

    /** 实例表：按 ports 渲染；每行含 systemd 单元名 unit 与运行状态 */
    private List<Map<String, Object>> instanceRows(String app, AgentState.AppState appState) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Without a port range an empty table is returned, and no systemd lookups happen.
        if (appState.getPortRange() == null || appState.getPortRange().isBlank()) return rows;
        try {
            var ports = (appState.getPorts() == null || appState.getPorts().isEmpty())
                    ? PortRange.portsFor(appState.getPortRange(), Math.max(1, appState.getInstances()))
                    : appState.getPorts();
            for (Integer p : ports) {
                long pid = systemdManager.mainPid(app, p);
                long resident = systemdManager.residentBytes(pid);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("port", p);
                row.put("unit", app + "@" + p); // systemd 实例单元名
                row.put("pid", pid > 0 ? String.valueOf(pid) : "—");
                row.put("memory", resident > 0 ? String.format(Locale.ROOT, "%.1f MB",
                        resident / 1024.0 / 1024.0) : "—");
                row.put("systemd", systemdManager.statusText(app, p));
                rows.add(row);
            }
        } catch (Exception e) {
            // A single error row is appended after any rows already built. Map.of rejects null
            // values, hence the fallback text when the exception has no message.
            rows.add(Map.of("error", e.getMessage() == null ? "端口配置不合法" : e.getMessage()));
        }
        return rows;
    }

    /**
     * Formats records for templates: a null timestamp becomes empty, a null or blank app becomes
     * the host label, and a null detail becomes empty.
     */
    private List<Map<String, Object>> historyRows(List<UpdateHistory.Record> records) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (UpdateHistory.Record record : records) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("ts", record.ts == null ? "" : FMT.format(record.ts));
            row.put("app", record.app == null || record.app.isBlank() ? "（主机）" : record.app);
            // The event name is passed through as stored; only ts, app and detail get fallbacks.
            row.put("event", record.event);
            row.put("detail", record.detail == null ? "" : record.detail);
            rows.add(row);
        }
        return rows;
    }

    /**
     * A null mode counts as "auto", and any unrecognised value also gets the auto label; only
     * "manual" and "override" have their own labels.
     */
    static String modeText(String mode) {
        return switch (mode == null ? "auto" : mode) {
            case "manual" -> "冻结";
            case "override" -> "覆盖";
            default -> "自动";
        };
    }
}
