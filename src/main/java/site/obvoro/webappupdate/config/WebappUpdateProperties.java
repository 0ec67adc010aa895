/*
 * Holds the settings bound under the webapp-update prefix, each with a default that applies when
 * the key is absent. ConfigService reads the store, knowledge-base, Nginx, upstream and
 * poll-interval values only as fallbacks behind overrides saved in state. SecurityConfig reads the
 * ui settings once, when it builds the admin user. LocalApp is the element type of the localApps
 * list, one entry per configured jar instance group.
 */
package site.obvoro.webappupdate.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * webapp-update 配置项绑定（前缀 webapp-update.*）。
 * 部分配置项可由 Web 界面保存后覆盖。
 */
@ConfigurationProperties("webapp-update")
public class WebappUpdateProperties {

    /** 服务清单 API 地址 */
    private String storeUrl = "https://store.example";

    /** 本产品授权 Token（可由界面覆盖） */
    private String productToken = "";

    /**
     * 知识库系统地址 + 密钥（可由界面覆盖）。
     */
    private String knowallUrl = "https://kb.example";
    /**
     * Empty by default, so isKnowallConfigured stays false until this property or a saved override
     * supplies a token.
     */
    private String knowallToken = "";

    /** 外部存储根目录 */
    private String workDir = "/opt/webapp-update";

    /** 轮询检查新版本的间隔（秒） */
    private int pollIntervalSeconds = 60;

    /** 每个应用保留的历史版本数 */
    private int keepVersions = 3;

    // ---------- 网络级 Nginx 统一管理 ----------

    /** 是否启用网络级 Nginx 管理 */
    private boolean nginxEnabled = true;

    /** 上游地址，如 192.168.18.2:8080 */
    private String upstreamAddress = "";

    /** 网络级 nginx.conf 拉取地址 */
    private String nginxConfigUrl = "";
    /** 网络级 nginx.conf 拉取令牌（可由界面覆盖） */
    private String nginxConfigToken = "";

    // ---------- systemd ----------

    /** systemd unit 目录 */
    private String systemdDir = "/etc/systemd/system";

    /** systemctl 可执行路径 */
    private String systemctlBin = "systemctl";

    /** java 可执行路径 */
    private String javaBin = "/usr/bin/java";

    /** 部署后等待应用监听端口的最长秒数 */
    private int portWaitSeconds = 20;

    /** 探活参数 */
    private int probeTimeoutSeconds = 3;
    /**
     * These probe values are plain ints with no range check at binding, so a zero or negative
     * value is accepted as given.
     */
    private int probeRetries = 30;
    private int probeIntervalSeconds = 2;

    /** Web 界面管理员用户名 */
    private String uiUsername = "admin";

    /** Web 界面管理员密码口令文件（默认 ~/.webapp-update.key，文件内容即密码） */
    private String uiPasswordFile = System.getProperty("user.home") + "/.webapp-update.key";

    /** Web 界面管理员密码哈希（BCrypt，回退方案：当 uiPasswordFile 无效时使用） */
    private String uiPasswordHash = "";

    /** 是否上报心跳 */
    private boolean heartbeatEnabled = true;

    /** 运行 Java 应用所用的用户 */
    private String appRunUser = "root";

    /** 本地 Java 应用（jar）实例定义 */
    private List<LocalApp> localApps = new ArrayList<>();

    /** 本机 hostCode */
    private String localHostCode = "";

    /** 看门狗：本地应用进程/端口存活巡检 */
    private boolean watchdogEnabled = true;
    /** 连续失败多少次后才重启（防抖，避免单次抖动误重启） */
    private int watchdogFailThreshold = 3;
    /** 单个应用两次重启之间的最小冷却秒数 */
    private int watchdogRestartCooldownSeconds = 600;
    /** 单个应用每小时最多重启次数（防无限重启） */
    private int watchdogMaxRestartsPerHour = 3;

    /** 数据盘可用空间低于此值(GB)触发告警 */
    private int alertDiskFreeGb = 10;
    /** 内存使用率超过此百分比触发告警 */
    private int alertMemPercent = 90;

    /** 同一告警在此分钟内只发一次（去抖） */
    private int alertSilenceMinutes = 60;

    /**
     * ConfigService.storeUrl returns this only when state holds no non-blank storeUrl override.
     */
    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /**
     * Empty by default, so isStoreConfigured is false until a token is set here or saved through
     * the UI.
     */
    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }

    public String getKnowallUrl() {
        return knowallUrl;
    }

    public void setKnowallUrl(String knowallUrl) {
        this.knowallUrl = knowallUrl;
    }

    public String getKnowallToken() {
        return knowallToken;
    }

    public void setKnowallToken(String knowallToken) {
        this.knowallToken = knowallToken;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    /**
     * ConfigService parses this through the same path as an override, so a configured 5 becomes 10
     * when no override exists. It returns the value unchanged only when a stored override fails to
     * parse.
     */
    public int getPollIntervalSeconds() {
        return pollIntervalSeconds;
    }

    public void setPollIntervalSeconds(int pollIntervalSeconds) {
        this.pollIntervalSeconds = pollIntervalSeconds;
    }

    public int getKeepVersions() {
        return keepVersions;
    }

    public void setKeepVersions(int keepVersions) {
        this.keepVersions = keepVersions;
    }

    public boolean isNginxEnabled() {
        return nginxEnabled;
    }

    public void setNginxEnabled(boolean nginxEnabled) {
        this.nginxEnabled = nginxEnabled;
    }

    /**
     * Empty by default. ConfigService passes it through when nothing is saved, so callers get an
     * empty string rather than a missing value.
     */
    public String getUpstreamAddress() {
        return upstreamAddress;
    }

    public void setUpstreamAddress(String upstreamAddress) {
        this.upstreamAddress = upstreamAddress;
    }

    /**
     * The Nginx URL and token both default to empty, so isNginxConfigConfigured is false until
     * both are supplied here or through overrides.
     */
    public String getNginxConfigUrl() {
        return nginxConfigUrl;
    }

    public void setNginxConfigUrl(String nginxConfigUrl) {
        this.nginxConfigUrl = nginxConfigUrl;
    }

    public String getNginxConfigToken() {
        return nginxConfigToken;
    }

    public void setNginxConfigToken(String nginxConfigToken) {
        this.nginxConfigToken = nginxConfigToken;
    }

    public String getSystemdDir() {
        return systemdDir;
    }

    public void setSystemdDir(String systemdDir) {
        this.systemdDir = systemdDir;
    }

    public String getSystemctlBin() {
        return systemctlBin;
    }

    public void setSystemctlBin(String systemctlBin) {
        this.systemctlBin = systemctlBin;
    }

    public String getJavaBin() {
        return javaBin;
    }

    public void setJavaBin(String javaBin) {
        this.javaBin = javaBin;
    }

    public int getPortWaitSeconds() {
        return portWaitSeconds;
    }

    public void setPortWaitSeconds(int portWaitSeconds) {
        this.portWaitSeconds = portWaitSeconds;
    }

    public int getProbeTimeoutSeconds() {
        return probeTimeoutSeconds;
    }

    public void setProbeTimeoutSeconds(int probeTimeoutSeconds) {
        this.probeTimeoutSeconds = probeTimeoutSeconds;
    }

    public int getProbeRetries() {
        return probeRetries;
    }

    public void setProbeRetries(int probeRetries) {
        this.probeRetries = probeRetries;
    }

    public int getProbeIntervalSeconds() {
        return probeIntervalSeconds;
    }

    public void setProbeIntervalSeconds(int probeIntervalSeconds) {
        this.probeIntervalSeconds = probeIntervalSeconds;
    }

    /**
     * SecurityConfig uses this as the only login name and reads it once, when the user store bean
     * is built.
     */
    public String getUiUsername() {
        return uiUsername;
    }

    public void setUiUsername(String uiUsername) {
        this.uiUsername = uiUsername;
    }

    /**
     * The default comes from the user.home system property when this object is created, so it
     * points at the home of the account running the agent. It wins over uiPasswordHash whenever it
     * names a regular file with non-blank content.
     */
    public String getUiPasswordFile() {
        return uiPasswordFile;
    }

    public void setUiPasswordFile(String uiPasswordFile) {
        this.uiPasswordFile = uiPasswordFile;
    }

    /**
     * Passed to the user store unchanged, with no check that it is a well-formed BCrypt hash. The
     * --hash-password command line prints a value of the right form.
     */
    public String getUiPasswordHash() {
        return uiPasswordHash;
    }

    public void setUiPasswordHash(String uiPasswordHash) {
        this.uiPasswordHash = uiPasswordHash;
    }

    public boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    public void setHeartbeatEnabled(boolean heartbeatEnabled) {
        this.heartbeatEnabled = heartbeatEnabled;
    }

    /**
     * The watchdog threshold, cooldown and hourly cap that follow are bound as plain ints with no
     * range check in this class.
     */
    public boolean isWatchdogEnabled() {
        return watchdogEnabled;
    }

    public void setWatchdogEnabled(boolean watchdogEnabled) {
        this.watchdogEnabled = watchdogEnabled;
    }

    public int getWatchdogFailThreshold() {
        return watchdogFailThreshold;
    }

    public void setWatchdogFailThreshold(int watchdogFailThreshold) {
        this.watchdogFailThreshold = watchdogFailThreshold;
    }

    public int getWatchdogRestartCooldownSeconds() {
        return watchdogRestartCooldownSeconds;
    }

    public void setWatchdogRestartCooldownSeconds(int watchdogRestartCooldownSeconds) {
        this.watchdogRestartCooldownSeconds = watchdogRestartCooldownSeconds;
    }

    public int getWatchdogMaxRestartsPerHour() {
        return watchdogMaxRestartsPerHour;
    }

    public void setWatchdogMaxRestartsPerHour(int watchdogMaxRestartsPerHour) {
        this.watchdogMaxRestartsPerHour = watchdogMaxRestartsPerHour;
    }

    /**
     * The alert limits are bound as plain ints, and nothing here checks that the percentage stays
     * within 0 to 100.
     */
    public int getAlertDiskFreeGb() {
        return alertDiskFreeGb;
    }

    public void setAlertDiskFreeGb(int alertDiskFreeGb) {
        this.alertDiskFreeGb = alertDiskFreeGb;
    }

    public int getAlertMemPercent() {
        return alertMemPercent;
    }

    public void setAlertMemPercent(int alertMemPercent) {
        this.alertMemPercent = alertMemPercent;
    }

    public int getAlertSilenceMinutes() {
        return alertSilenceMinutes;
    }

    public void setAlertSilenceMinutes(int alertSilenceMinutes) {
        this.alertSilenceMinutes = alertSilenceMinutes;
    }

    public String getAppRunUser() {
        return appRunUser;
    }

    public void setAppRunUser(String appRunUser) {
        this.appRunUser = appRunUser;
    }

    /**
     * Returns the bound list itself, not a copy, so changes made through it alter this
     * configuration object.
     */
    public List<LocalApp> getLocalApps() {
        return localApps;
    }

    /**
     * A bound null replaces the empty default list, so readers of getLocalApps may see null only
     * if it is set that way.
     */
    public void setLocalApps(List<LocalApp> localApps) {
        this.localApps = localApps;
    }

    public String getLocalHostCode() {
        return localHostCode;
    }

    public void setLocalHostCode(String localHostCode) {
        this.localHostCode = localHostCode;
    }

    /** 单个本地 Java 应用实例 */
    public static class LocalApp {
        /** 应用代码 */
        private String code = "";
        /** 端口范围，如 "start-end" */
        private String portRange = "";
        /** 实例数 */
        private int instances = 1;
        /** JVM 最大内存，如 "512m" */
        private String memMax = "";
        /** JVM 初始内存，如 "256m" */
        private String xms = "";
        /** spring profile */
        private String profile = "";
        /** 应用名 */
        private String appName = "";
        /** 探活 URL（相对实例基址） */
        private String probeUrl = "/";

        /**
         * An entry that omits a key keeps these field defaults: empty strings, one instance, and
         * probe path "/", never null.
         */
        public String getCode() {
            return code;
        }

        public void setCode(String c) {
            this.code = c;
        }

        /**
         * Kept as raw text in the form "start-end", and nothing in this class parses or checks the
         * range.
         */
        public String getPortRange() {
            return portRange;
        }

        public void setPortRange(String p) {
            this.portRange = p;
        }

        public int getInstances() {
            return instances;
        }

        /**
         * Bound as given, so a zero or negative instance count is not rejected here.
         */
        public void setInstances(int i) {
            this.instances = i;
        }

        public String getMemMax() {
            return memMax;
        }

        public void setMemMax(String m) {
            this.memMax = m;
        }

        public String getXms() {
            return xms;
        }

        public void setXms(String x) {
            this.xms = x;
        }

        public String getProfile() {
            return profile;
        }

        public void setProfile(String p) {
            this.profile = p;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String a) {
            this.appName = a;
        }

        /**
         * Defaults to "/", a path relative to the instance base address, when the entry gives no
         * probe path.
         */
        public String getProbeUrl() {
            return probeUrl;
        }

        public void setProbeUrl(String p) {
            this.probeUrl = p;
        }

    }
}
