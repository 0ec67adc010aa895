/*
 * Every 30 s, first 20 s after startup, reports each known app's managed ports to NginxManager
 * when the nginx config proxy is configured. A failure for one app does not stop the others.
 * lastFailed remembers whether the previous tick had any failure, so logging happens only when
 * failures start and when they clear.
 */
package site.obvoro.webappupdate.schedule;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.deploy.NginxManager;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.StateStore;

/**
 * 反代心跳：每 30s 把各应用的受管端口表交给 NginxManager 上报；
 * 只在首次失败和恢复时记日志。
 */
@Component
public class ProxyHeartbeat {

    private static final Logger log = LoggerFactory.getLogger(ProxyHeartbeat.class);

    private final ConfigService configService;
    private final StateStore stateStore;
    private final NginxManager nginxManager;

    private volatile boolean lastFailed = false;

    ProxyHeartbeat(ConfigService configService, StateStore stateStore, NginxManager nginxManager) {
        this.configService = configService;
        this.stateStore = stateStore;
        this.nginxManager = nginxManager;
    }

    @Scheduled(fixedDelay = 30_000L, initialDelay = 20_000L)
    public void tick() {
        if (!configService.isNginxConfigConfigured()) {
            return; // 未配置反代则跳过
        }
        boolean failed = false;
        for (Map.Entry<String, AgentState.AppState> entry
                : new ArrayList<>(stateStore.get().getApps().entrySet())) {
            AgentState.AppState app = entry.getValue();
            try {
                nginxManager.heartbeat(entry.getKey(), new ArrayList<>(app.getPorts()));
            } catch (Exception e) {
                failed = true;
                // Every app failing in the first failing tick is logged, because lastFailed
                // changes only at the end; later consecutive failing ticks are silent.
                if (!lastFailed) {
                    log.warn("nginx 配置代理心跳失败（将继续重试）：{}", e.getMessage());
                }
            }
        }
        // Recovery is logged once, on the first tick with no failure after a failing one.
        if (lastFailed && !failed) {
            log.info("nginx 配置代理心跳已恢复");
        }
        lastFailed = failed;
    }
}
