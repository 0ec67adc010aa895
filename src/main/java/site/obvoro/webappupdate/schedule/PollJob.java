/*
 * Drives the agent's cycle against the store. The scheduled tick fires every 30 s but polls only
 * once the configured poll interval has passed since the last start, and never twice at once. Each
 * poll builds machine facts, registers the host if no host code is stored, flushes queued events,
 * fetches the deploy manifest, sends per-app heartbeats, and hands the manifest to the deployer.
 * The state store is the shared record: host code, product and mode are written to it and saved,
 * and each poll marks sync success or failure on it.
 */
package site.obvoro.webappupdate.schedule;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.BuildInfo;
import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.config.MachineId;
import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.AppDeployer;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.EventQueue;
import site.obvoro.webappupdate.state.StateStore;
import site.obvoro.webappupdate.store.StoreClient;
import site.obvoro.webappupdate.store.StoreDtos;

/**
 * 每主机一份代理的核心轮询循环。
 * 顺序：未注册先注册 → 补报待报事件 → 拉取部署清单(机器事实) → 上报心跳 → 按清单同步应用。
 * 每轮重新取主机名与 IP；注册时上报 OS 与机器码；拉取时上报机器码、版本与启动时间。
 * store 不可达或同步失败时只记录错误，保持存量运行。
 */
@Component
public class PollJob {

    private static final Logger log = LoggerFactory.getLogger(PollJob.class);

    private final ConfigService configService;
    private final StateStore stateStore;
    private final EventQueue eventQueue;
    private final StoreClient storeClient;
    private final AppDeployer appDeployer;
    private final WebappUpdateProperties properties;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Start time of the last accepted poll, volatile for cross-thread reads. It starts at the
     * epoch so the first tick always polls.
     */
    private volatile Instant lastRunAt = Instant.EPOCH;

    PollJob(ConfigService configService, StateStore stateStore, EventQueue eventQueue,
            StoreClient storeClient, AppDeployer appDeployer, WebappUpdateProperties properties) {
        this.configService = configService;
        this.stateStore = stateStore;
        this.eventQueue = eventQueue;
        this.storeClient = storeClient;
        this.appDeployer = appDeployer;
        this.properties = properties;
    }

    @Scheduled(fixedDelay = 30_000L, initialDelay = 10_000L)
    public void tick() {
        // With a 30 s tick and a 120 s interval, a poll starts on about every fourth tick. An
        // interval under 30 s still polls at most once per tick.
        if (Instant.now().isBefore(lastRunAt.plusSeconds(configService.pollIntervalSeconds()))) {
            return;
        }
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            // Recorded before polling, so the interval counts from the start even when a poll is
            // slow or fails.
            lastRunAt = Instant.now();
            poll();
        } finally {
            isRunning.set(false);
        }
    }

    /** 单轮主循环。 */
    public void poll() {
        if (!configService.isStoreConfigured()) {
            return;
        }
        AgentState state = stateStore.get();
        String hostName = hostName();
        String hostIp = hostIp();
        // Computed once per poll and shared by registration, the manifest fetch and the
        // heartbeats. The start time comes from the JVM runtime bean.
        StoreClient.AgentFacts facts = new StoreClient.AgentFacts(hostName, hostIp,
                MachineId.resolve(Path.of(properties.getWorkDir())), BuildInfo.version(), BuildInfo.buildTime(),
                Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()));
        try {
            // 1) 未注册先注册（带 OS 与机器码）
            if (state.getHostCode() == null) {
                StoreDtos.HostRegister register = storeClient.register(
                        hostName, hostIp, osName(), facts.machineId());
                state.setHostCode(register.hostCode());
                state.setProduct(register.product());
                state.setMode(register.mode() == null ? "auto" : register.mode());
                stateStore.save();
                log.info("主机注册成功：{}", register.hostCode());
            }
            String hostCode = state.getHostCode();

            // 2) 补报待报事件
            flushEvents(hostCode);

            // 3) 拉取部署清单（上报机器事实）
            StoreDtos.DeployManifest manifest = storeClient.fetchDeploy(hostCode, facts);
            if (manifest.product() != null && !manifest.product().isBlank()) {
                // A blank manifest product keeps the registered product, while mode is always
                // replaced.
                state.setProduct(manifest.product()); // 以清单中的产品为准
            }
            state.setMode(manifest.mode() == null ? "auto" : manifest.mode());
            // Marked right after the fetch succeeds. If heartbeat or syncAll then throw, the catch
            // overwrites this with a sync error.
            stateStore.markSyncOk();

            // 4) 上报心跳
            heartbeat(manifest, facts);

            // 5) 按清单同步各应用
            appDeployer.syncAll(manifest, manifest.mode());
            stateStore.save();
        } catch (StoreClient.StoreUnavailableException e) {
            stateStore.markSyncError(e.getMessage());
            log.warn("store 不可达（保持存量运行）：{}", e.getMessage());
        } catch (Exception e) {
            stateStore.markSyncError(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            log.warn("同步失败（保持存量运行）：{}", e.getMessage());
        }
    }

    /** 顺序补报待报事件；遇到首个失败即停，只确认已成功的条数，其余留待下轮。 */
    private void flushEvents(String hostCode) {
        // For example, with five pending records where the third fails, ack receives 2, and the
        // third record onward is retried first next round, keeping order.
        List<EventQueue.EventRecord> pending = eventQueue.pending();
        int acked = 0;
        for (EventQueue.EventRecord record : pending) {
            try {
                // Records of kind mode report a mode change; all others report an event with type,
                // app and detail.
                if (EventQueue.KIND_MODE.equals(record.kind)) {
                    storeClient.reportMode(hostCode, record.mode);
                } else {
                    storeClient.reportEvent(hostCode, record.eventType, record.appCode, record.detail);
                }
                acked++;
            } catch (Exception e) {
                log.warn("事件补报中断（保留下轮重试）：{}", e.getMessage());
                break;
            }
        }
        if (acked > 0) {
            eventQueue.ack(acked);
        }
    }

    private void heartbeat(StoreDtos.DeployManifest manifest, StoreClient.AgentFacts facts) {
        if (!properties.isHeartbeatEnabled()) {
            return;
        }
        AgentState state = stateStore.get();
        for (StoreDtos.AppInfo info : manifest.apps()) {
            AgentState.AppState app = state.getApps().get(info.app());
            // Prefers the locally recorded non-blank version, otherwise the manifest version.
            String version = app != null && app.getVersion() != null && !app.getVersion().isBlank()
                    ? app.getVersion() : info.version();
            // Uses the local build number whenever the app is known, even when the version fell
            // back to the manifest.
            int build = app == null ? info.build() : app.getBuildNo();
            try {
                storeClient.heartbeat(manifest.product(), info.app(), version, build,
                        facts.hostName(), facts.hostIp(), osName());
            } catch (Exception e) {
                // Logged only at debug level; one app's failure does not stop the others or the
                // poll.
                log.debug("心跳上报失败：{}", e.getMessage());
            }
        }
    }

    /** 主机名：优先 InetAddress，退化到环境变量。 */
    static String hostName() {
        try {
            // Any failure to resolve the local host falls back to HOSTNAME, then unknown-host.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            String env = System.getenv("HOSTNAME");
            return (env == null || env.isBlank()) ? "unknown-host" : env;
        }
    }

    /** 首个已启用非环回网卡的 IPv4，退化 127.0.0.1。 */
    static String hostIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = nic.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // A 4-byte address is IPv4. Interfaces and addresses are taken in the order
                    // the platform returns them.
                    if (address.getAddress().length == 4 && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            return "127.0.0.1";
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    static String osName() {
        // Same string sent at registration and in every heartbeat.
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
