/*
 * Holds the agent's persisted state as a mutable bean: host-level fields plus one AppState per
 * entry in the apps map, with plain getters and setters so a JSON mapper can read and write the
 * whole object. StateStore keeps the single live instance, so callers change the object returned
 * by StateStore.get() and then call save(). The defaults and nulls set here are what a missing or
 * unreadable state file yields.
 */
package site.obvoro.webappupdate.state;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 持久化状态，对应 state.json。 */
public class AgentState {
    private String hostCode;
    private String product;
    /**
     * Starts as "auto" for a new state; a state file that holds a mode value replaces it on load.
     */
    private String mode = "auto";
    /**
     * Per-app state keyed by the map's string key; the insertion-ordered map keeps entries in the
     * order they were added. The setter stores the given map itself, so passing null makes
     * getApps() return null.
     */
    private Map<String, AppState> apps = new LinkedHashMap<>();
    /**
     * Same storage rule as apps: the setter keeps the caller's map, not a copy.
     */
    private Map<String, String> config = new LinkedHashMap<>();
    /**
     * Stamped with the current time by StateStore.markSyncOk; null until the first successful
     * sync.
     */
    private Instant lastSyncAt;
    /**
     * Set by StateStore.markSyncError and cleared to null by markSyncOk, so a non-null value means
     * the latest recorded sync attempt failed.
     */
    private String lastStoreError;
    private String lastKnowallError;

    /**
     * Per-app record nested in the apps map. String fields start as empty strings rather than
     * null, so a new entry can be read without null checks, while the Instant fields stay null
     * until set.
     */
    public static class AppState {
        private String version = "";
        /**
         * Zero until set, and also zero when the JSON has no value for it.
         */
        private int buildNo;
        /**
         * A new entry assumes two instances until set otherwise.
         */
        private int instances = 2;      // 实例数
        private String portRange = "";  // 多实例端口范围
        private String probeUrl = "";   // 就绪探针 URL
        private String memMax = "";     // 启动内存上限
        private String xms = "";        // 启动初始堆
        private String profile = "";    // 启动 Spring profile
        private String appName = "";    // 进程识别用启动文件名
        private List<Integer> ports = new ArrayList<>(); // 实例端口列表
        private int minInstances = 0;   // 最小保持实例数
        private List<Integer> closedPorts = new ArrayList<>(); // 已关闭的实例端口
        private int storeInstances = 0; // Store 侧实例数
        private Instant lastUpdateAt;
        private String lastResult = "";
        private String modeSource = "";
        private boolean local;
        private String failedVersion = ""; // 上次失败的版本
        private Instant failedAt;
        private int failCount;

        public String getVersion() { return version; }
        public void setVersion(String v) { this.version = v; }
        public int getBuildNo() { return buildNo; }
        public void setBuildNo(int b) { this.buildNo = b; }
        public int getInstances() { return instances; }
        public void setInstances(int i) { this.instances = i; }
        public Instant getLastUpdateAt() { return lastUpdateAt; }
        public void setLastUpdateAt(Instant t) { this.lastUpdateAt = t; }
        public String getLastResult() { return lastResult; }
        public void setLastResult(String s) { this.lastResult = s; }
        public String getPortRange() { return portRange; }
        public void setPortRange(String p) { this.portRange = p; }
        public String getProbeUrl() { return probeUrl; }
        public void setProbeUrl(String u) { this.probeUrl = u; }
        public String getMemMax() { return memMax; }
        public void setMemMax(String m) { this.memMax = m; }
        public String getXms() { return xms; }
        public void setXms(String x) { this.xms = x; }
        public String getProfile() { return profile; }
        public void setProfile(String p) { this.profile = p; }
        public String getAppName() { return appName; }
        public void setAppName(String n) { this.appName = n; }
        /**
         * Returns the stored list itself, so adding to it changes this state. Only when the field
         * is null, for example after a JSON null, is a new empty list returned, and changes to
         * that list are not kept.
         */
        public List<Integer> getPorts() { return ports == null ? new ArrayList<>() : ports; }
        /**
         * Stores a copy, so later changes to the caller's list do not reach this state; null
         * becomes an empty list.
         */
        public void setPorts(List<Integer> ports) { this.ports = ports == null ? new ArrayList<>() : new ArrayList<>(ports); }
        public int getMinInstances() { return minInstances; }
        public void setMinInstances(int n) { this.minInstances = n; }
        public int getStoreInstances() { return storeInstances; }
        public void setStoreInstances(int n) { this.storeInstances = n; }
        /**
         * Same rule as getPorts: the live list when the field is set, a detached empty list when
         * it is null.
         */
        public List<Integer> getClosedPorts() { return closedPorts == null ? new ArrayList<>() : closedPorts; }
        /**
         * Copies the given list just as setPorts does.
         */
        public void setClosedPorts(List<Integer> ports) {
            this.closedPorts = ports == null ? new ArrayList<>() : new ArrayList<>(ports);
        }
        public String getModeSource() { return modeSource; }
        public void setModeSource(String s) { this.modeSource = s; }
        public boolean isLocal() { return local; }
        public void setLocal(boolean l) { this.local = l; }
        public String getFailedVersion() { return failedVersion; }
        public void setFailedVersion(String v) { this.failedVersion = v; }
        public Instant getFailedAt() { return failedAt; }
        public void setFailedAt(Instant t) { this.failedAt = t; }
        public int getFailCount() { return failCount; }
        public void setFailCount(int n) { this.failCount = n; }
    }

    public String getHostCode() { return hostCode; }
    public void setHostCode(String h) { this.hostCode = h; }
    public String getProduct() { return product; }
    public void setProduct(String p) { this.product = p; }
    public String getMode() { return mode; }
    public void setMode(String m) { this.mode = m; }
    public Map<String, AppState> getApps() { return apps; }
    public void setApps(Map<String, AppState> apps) { this.apps = apps; }
    public Map<String, String> getConfig() { return config; }
    public void setConfig(Map<String, String> c) { this.config = c; }
    public Instant getLastSyncAt() { return lastSyncAt; }
    public void setLastSyncAt(Instant t) { this.lastSyncAt = t; }
    public String getLastStoreError() { return lastStoreError; }
    public void setLastStoreError(String e) { this.lastStoreError = e; }
    public String getLastKnowallError() { return lastKnowallError; }
    public void setLastKnowallError(String e) { this.lastKnowallError = e; }
}
