/*
 * Checks, without a Spring context, the rules that features depend on: saved settings overriding
 * defaults, blank handling and the poll-interval floor, token masking, port-range parsing,
 * event-queue acknowledgement, and host-metric formatting. Each case builds its collaborators
 * directly on fresh temporary work directories.
 */
package site.obvoro.webappupdate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import site.obvoro.webappupdate.config.ConfigService;
import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.deploy.PortRange;
import site.obvoro.webappupdate.host.HostMetricsService;
import site.obvoro.webappupdate.state.EventQueue;
import site.obvoro.webappupdate.state.StateStore;

/** 各功能依赖的规则：设置覆盖与下限、令牌脱敏、端口段、事件确认、主机指标换算。 */
class RulesTest {

    /**
     * Every call creates a new temp directory, so the config service and its state store in the
     * first test work in two different directories.
     */
    static WebappUpdateProperties properties() throws Exception {
        WebappUpdateProperties p = new WebappUpdateProperties();
        p.setWorkDir(Files.createTempDirectory("rules").toString());
        return p;
    }

    @Test
    void settingsOverrideDefaultsKeepBlanksAndFloorThePollInterval() throws Exception {
        ConfigService config = new ConfigService(properties(), new StateStore(properties()));
        config.saveSettings(Map.of("storeUrl", " http://store.local ", "pollIntervalSeconds", "5"));
        config.saveSettings(Map.of("storeUrl", " ", "productToken", ""));
        assertThat(config.storeUrl()).isEqualTo("http://store.local");
        assertThat(config.isStoreConfigured()).isFalse();
        // The saved value of 5 seconds is expected to be raised to a floor of 10.
        assertThat(config.pollIntervalSeconds()).isEqualTo(10);
        config.saveSettings(Map.of("pollIntervalSeconds", "abc"));
        // A non-numeric interval is expected to fall back to 60 seconds instead of failing.
        assertThat(config.pollIntervalSeconds()).isEqualTo(60);
    }

    @Test
    void tokensAreMasked() {
        assertThat(ConfigService.mask("")).isEqualTo("未配置");
        assertThat(ConfigService.mask("short-token")).isEqualTo("****");
        // An empty token gives a fixed label, an 11-character token gives only stars, and a
        // 16-character token keeps its first four and last four characters.
        assertThat(ConfigService.mask("abcdefghijklmnop")).isEqualTo("abcd****mnop");
    }

    @Test
    void portRangesAreParsedAndChecked() {
        // Ports are taken in order from the start of the range, one per instance, and are capped
        // by the range size: asking for 5 from 8101-8102 yields only two.
        assertThat(PortRange.portsFor("8101-8109", 3)).containsExactly(8101, 8102, 8103);
        assertThat(PortRange.portsFor("8101-8102", 5)).containsExactly(8101, 8102);
        // Each of these is rejected: reversed bounds, a single number, non-numbers, a bound above
        // 65535, and empty text.
        for (String bad : new String[] {"8109-8101", "8101", "a-b", "1-70000", ""}) {
            assertThatThrownBy(() -> PortRange.parse(bad)).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void ackDropsOnlyTheHandledPrefix() throws Exception {
        EventQueue queue = new EventQueue(properties());
        queue.append(EventQueue.EventRecord.event("INFO", "a", "1"));
        queue.append(EventQueue.EventRecord.mode("manual"));
        queue.append(EventQueue.EventRecord.event("ERROR", "b", "3"));
        // ack(2) removes the INFO event and the mode record, so both kinds of record count toward
        // the position; ack(9), past the end, empties the queue instead of failing.
        queue.ack(2);
        assertThat(queue.pending()).singleElement().satisfies(r -> assertThat(r.detail).isEqualTo("3"));
        queue.ack(9);
        assertThat(queue.pending()).isEmpty();
    }

    @Test
    void hostFiguresAreFormattedForPagesAndAlerts() {
        // A zero total gives 0 rather than dividing by zero; 1 of 3 gives 33.
        assertThat(HostMetricsService.percent(1, 0)).isZero();
        assertThat(HostMetricsService.percent(1, 3)).isEqualTo(33);
        assertThat(HostMetricsService.formatBytes(512)).isEqualTo("512 B");
        // 3 GiB / 2 = 1610612736 bytes, shown as "1.5 GB", so the units are 1024-based; a load of
        // 1.0 on 4 cores is 25 percent; 90061 s = 86400 + 3600 + 60 + 1, shown as one day, one
        // hour and one minute with the second dropped.
        assertThat(HostMetricsService.formatBytes(3L * 1024 * 1024 * 1024 / 2)).isEqualTo("1.5 GB");
        assertThat(HostMetricsService.cpuLoadPercent(1.0, 4)).isEqualTo(25.0);
        assertThat(HostMetricsService.formatUptime(90061)).isEqualTo("1 天 1 小时 1 分");
    }
}
