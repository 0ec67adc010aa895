/*
 * Immutable records that the store's JSON replies are decoded into, grouped in a holder class that
 * cannot be instantiated.
 */
package site.obvoro.webappupdate.store;

import java.util.List;

/**
 * store 接口的数据结构。
 */
public final class StoreDtos {

    private StoreDtos() {
    }

    /** 注册结果：分配的主机码、所属产品与模式 */
    public record HostRegister(String hostCode, String product, String mode) {
    }

    /** 部署清单：产品、本机模式与应用列表 */
    public record DeployManifest(String product, String mode, List<AppInfo> apps) {
        public DeployManifest {
            // A missing or null apps array becomes an empty list, so callers can iterate without a
            // null check.
            apps = apps == null ? List.of() : apps;
        }
    }

    /**
     * 清单中的单个应用：版本、制品（相对 store 地址的 URL 与 SHA-256）、store 侧实例数与启动参数。
     */
    public record AppInfo(String app, String version, int build, String artifactUrl, String sha256,
                          int instances, String portRange, String probeUrl, String memMax, String xms,
                          String profile, String appName) {
    }
}
