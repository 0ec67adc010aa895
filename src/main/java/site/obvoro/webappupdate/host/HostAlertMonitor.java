/*
 * Watches host disk and memory on a schedule and raises an alert when free disk drops below a
 * configured number of gigabytes or memory use reaches a configured percentage. Each alert is
 * appended to the event queue as an ERROR event, queued to the knowall log client, and written to
 * the local log. Disk and memory keep separate last-alert timestamps, so one kind firing does not
 * silence the other. Both timestamps start at the epoch, so the first breach after startup always
 * alerts. check is synchronized, so a direct call and the scheduled tick cannot interleave on
 * those timestamps.
 */
package site.obvoro.webappupdate.host;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.knowall.KnowallClient;
import site.obvoro.webappupdate.state.EventQueue;

@Component
public class HostAlertMonitor {
    private static final Logger log = LoggerFactory.getLogger(HostAlertMonitor.class);
    /**
     * Bytes per gigabyte in binary units, so a threshold of 5 means 5 * 1073741824 bytes. It is
     * declared long so that multiplying it by an int threshold is done in long arithmetic.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    private final HostMetricsService hostMetricsService;
    private final EventQueue eventQueue;
    private final KnowallClient knowallClient;
    private final WebappUpdateProperties properties;

    private Instant lastDiskAlertAt = Instant.EPOCH;
    private Instant lastMemAlertAt = Instant.EPOCH;

    HostAlertMonitor(HostMetricsService hostMetricsService,
                     EventQueue eventQueue,
                     KnowallClient knowallClient,
                     WebappUpdateProperties properties) {
        this.hostMetricsService = hostMetricsService;
        this.eventQueue = eventQueue;
        this.knowallClient = knowallClient;
        this.properties = properties;
    }

    /**
     * Runs 60 s after the previous run ends, first 75 s after startup. Any exception from check is
     * logged here instead of propagating.
     */
    @Scheduled(fixedDelay = 60_000L, initialDelay = 75_000L)
    public void tick() {
        try {
            check();
        } catch (Exception e) {
            log.warn("主机阈值检查失败：{}", e.getMessage());
        }
    }

    /**
     * 检查磁盘与内存阈值；越界且沉默期已过即上报事件并写 knowall 日志。
     */
    public synchronized void check() {
        HostMetricsService.Snapshot snapshot = hostMetricsService.snapshot();
        Instant now = Instant.now();
        // Silence window, floored at 1 minute. An alert of one kind fires only if its previous
        // alert is strictly before this instant. With 30 minutes, an alert at time t blocks the
        // same kind until after t + 30 min.
        Instant silenceBefore = now.minusSeconds(Math.max(1, properties.getAlertSilenceMinutes()) * 60L);

        // 磁盘可用空间
        long freeBytes = snapshot.diskFreeBytes();
        // Floored at 1 GB, so a zero or negative setting still gives a positive threshold.
        int diskThresholdGb = Math.max(1, properties.getAlertDiskFreeGb());
        // A negative free-byte figure never alerts. The timestamp is set before reporting, so if
        // append or the knowall call throws, the alert still counts for the silence window and the
        // memory check is skipped for this run.
        if (freeBytes >= 0 && freeBytes < diskThresholdGb * GB && lastDiskAlertAt.isBefore(silenceBefore)) {
            lastDiskAlertAt = now;
            String detail = "磁盘可用 " + HostMetricsService.formatBytes(freeBytes)
                    + "，低于阈值 " + diskThresholdGb + " GB（" + snapshot.workDir() + "）";
            eventQueue.append(EventQueue.EventRecord.event("ERROR", "", detail));
            knowallClient.log("warn", "webapp-update.host", "主机磁盘空间不足：" + detail, "host", null);
            log.warn("{}", detail);
        }

        // 内存使用率
        long memPercent = HostMetricsService.percent(snapshot.memUsedBytes(), snapshot.memTotalBytes());
        // Floored at 1 percent, so a zero setting cannot make every sample alert.
        int memThreshold = Math.max(1, properties.getAlertMemPercent());
        if (snapshot.memTotalBytes() > 0 && memPercent >= memThreshold && lastMemAlertAt.isBefore(silenceBefore)) {
            lastMemAlertAt = now;
            String detail = "内存使用率 " + memPercent + "%（"
                    + HostMetricsService.formatBytes(snapshot.memUsedBytes()) + " / "
                    + HostMetricsService.formatBytes(snapshot.memTotalBytes()) + "），高于阈值 " + memThreshold + "%";
            eventQueue.append(EventQueue.EventRecord.event("ERROR", "", detail));
            knowallClient.log("warn", "webapp-update.host", "主机内存使用率过高：" + detail, "host", null);
            log.warn("{}", detail);
        }
    }
}
