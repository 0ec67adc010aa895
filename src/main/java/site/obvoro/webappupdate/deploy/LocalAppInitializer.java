/*
 * Merges locally configured applications from WebappUpdateProperties into the persisted AgentState
 * once the Spring application has started. Each definition with a code and a parsable port range
 * overwrites that app's settings and gets defaults for blank fields. Only stored ports inside its
 * range are kept. If any app was loaded, a host code is filled in when missing, the state is
 * saved, and AppDeployer.ensureLocalApps is called.
 */
package site.obvoro.webappupdate.deploy;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.WebappUpdateProperties;
import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.StateStore;

@Component
public class LocalAppInitializer implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(LocalAppInitializer.class);

    private final WebappUpdateProperties properties;
    private final StateStore stateStore;
    private final AppDeployer appDeployer;

    LocalAppInitializer(WebappUpdateProperties properties, StateStore stateStore,
                        AppDeployer appDeployer) {
        this.properties = properties;
        this.stateStore = stateStore;
        this.appDeployer = appDeployer;
    }

    @Override
    public void run(ApplicationArguments args) {
        if (properties.getLocalApps() == null || properties.getLocalApps().isEmpty()) {
            return;
        }
        AgentState state = stateStore.get();
        boolean changed = false;
        for (WebappUpdateProperties.LocalApp definition : properties.getLocalApps()) {
            // A null code becomes empty, so the blank check below covers both cases.
            String code = definition.getCode() == null ? "" : definition.getCode().trim();
            if (code.isBlank()) {
                log.warn("本地应用缺少 code，已跳过");
                continue;
            }
            List<Integer> range;
            try {
                range = PortRange.parse(definition.getPortRange());
            } catch (IllegalArgumentException e) {
                log.error("本地应用 {} 端口段不合法，已跳过：{}", code, e.getMessage());
                continue;
            }
            // Zero or a negative instance count means 1, and values above 9 are capped, so 12
            // becomes 9.
            int instances = definition.getInstances() <= 0 ? 1 : Math.min(9, definition.getInstances());
            // Existing state for the code is reused, so fields not set below survive a restart.
            AgentState.AppState app = state.getApps().computeIfAbsent(code, key -> new AgentState.AppState());
            app.setLocal(true);
            app.setPortRange(definition.getPortRange().trim());
            app.setInstances(instances);
            app.setStoreInstances(instances);
            app.setMemMax(blankTo(definition.getMemMax(), "4g"));
            app.setXms(blankTo(definition.getXms(), "512m"));
            app.setProfile(blankTo(definition.getProfile(), ""));
            app.setAppName(blankTo(definition.getAppName(), code));
            app.setProbeUrl(blankTo(definition.getProbeUrl(), "/"));
            // Stored ports survive restarts, and only ports outside the parsed range are dropped.
            // With a range containing 8101–8103 and stored ports [8101, 8200], 8200 is removed and
            // [8101] stays.
            if (app.getPorts() == null || app.getPorts().isEmpty()) {
                app.setPorts(PortRange.portsFor(definition.getPortRange(), instances));
            } else {
                // 清理超出端口段的旧端口；若全部越界则按端口段重新分配。
                app.getPorts().removeIf(port -> !range.contains(port));
                if (app.getPorts().isEmpty()) {
                    app.setPorts(PortRange.portsFor(definition.getPortRange(), instances));
                }
            }
            changed = true;
            log.info("本地应用已加载：{}，端口段 {}，实例数 {}，当前槽位 {}",
                    code, app.getPortRange(), app.getInstances(), app.getPorts());
        }
        // changed is set for every definition that passes the code and range checks, so this
        // returns only when all were skipped.
        if (!changed) {
            return;
        }
        // An already stored host code is never replaced.
        if (state.getHostCode() == null || state.getHostCode().isBlank()) {
            state.setHostCode(localHostCode());
            log.info("本地应用模式使用主机码：{}", state.getHostCode());
        }
        // Saving first means the merged state is stored even if ensureLocalApps then throws.
        stateStore.save();
        appDeployer.ensureLocalApps();
    }

    private String localHostCode() {
        String configured = properties.getLocalHostCode();
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        try {
            // Falls back to the machine's host name, and to "local-host" if that lookup fails for
            // any reason.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "local-host";
        }
    }

    private static String blankTo(String value, String fallback) {
        // Non-blank values are trimmed, while null or whitespace-only values take the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
