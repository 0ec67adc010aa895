/*
 * Every 30 s after the previous run ends, first 45 s after startup, asks the deployer to run its
 * watchdog check when the watchdog is enabled in properties. Overlapping runs are skipped, and
 * failures are logged rather than propagated.
 */
package site.obvoro.webappupdate.schedule;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.AppDeployer;

/**
 * 实例看门狗：每 30s 调用 AppDeployer.watchdogCheck；
 * 未启用或上一轮尚未结束时跳过。
 */
@Component
public class InstanceWatchdog {

    private static final Logger log = LoggerFactory.getLogger(InstanceWatchdog.class);

    private final AppDeployer appDeployer;
    private final WebappUpdateProperties properties;
    private final AtomicBoolean running = new AtomicBoolean(false);

    InstanceWatchdog(AppDeployer appDeployer, WebappUpdateProperties properties) {
        this.appDeployer = appDeployer;
        this.properties = properties;
    }

    @Scheduled(fixedDelay = 30_000L, initialDelay = 45_000L)
    public void tick() {
        if (!properties.isWatchdogEnabled()) {
            return;
        }
        // Skips if a run is already in progress. The flag is cleared in finally, so an exception
        // never leaves it set.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            appDeployer.watchdogCheck();
        } catch (Exception e) {
            log.warn("实例看门狗执行失败：{}", e.getMessage());
        } finally {
            running.set(false);
        }
    }
}
