/*
 * Resolves each runtime setting from the config map of the AgentState held by StateStore, falling
 * back to the WebappUpdateProperties default when the stored value is missing or blank.
 * saveSettings writes submitted form values into that same map and persists it through StateStore.
 * Every getter reads state afresh, so a save is seen on the next call without a restart. hostCode
 * alone reads a dedicated state field, not the map.
 */
package site.obvoro.webappupdate.config;

import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.state.AgentState;
import site.obvoro.webappupdate.state.StateStore;

/**
 * 配置读取：状态中保存的 config 覆盖 WebappUpdateProperties 中的默认值。
 */
@Component
public class ConfigService {

    public static final String KEY_STORE_URL = "storeUrl";
    public static final String KEY_PRODUCT_TOKEN = "productToken";
    // 知识库系统地址与密钥
    public static final String KEY_KNOWALL_URL = "knowallUrl";
    public static final String KEY_KNOWALL_TOKEN = "knowallToken";
    public static final String KEY_UPSTREAM_ADDRESS = "upstreamAddress";
    // Nginx 配置地址与令牌
    public static final String KEY_NGINX_CONFIG_URL = "nginxConfigUrl";
    public static final String KEY_NGINX_CONFIG_TOKEN = "nginxConfigToken";
    public static final String KEY_POLL_INTERVAL = "pollIntervalSeconds";

    private final WebappUpdateProperties properties;
    private final StateStore stateStore;

    public ConfigService(WebappUpdateProperties properties, StateStore stateStore) {
        this.properties = properties;
        this.stateStore = stateStore;
    }

    public String storeUrl() {
        return override(KEY_STORE_URL, properties.getStoreUrl());
    }

    public String productToken() {
        return override(KEY_PRODUCT_TOKEN, properties.getProductToken());
    }

    public String knowallUrl() {
        return override(KEY_KNOWALL_URL, properties.getKnowallUrl());
    }

    public String knowallToken() {
        return override(KEY_KNOWALL_TOKEN, properties.getKnowallToken());
    }

    public String nginxConfigUrl() {
        return override(KEY_NGINX_CONFIG_URL, properties.getNginxConfigUrl());
    }

    public String nginxConfigToken() {
        return override(KEY_NGINX_CONFIG_TOKEN, properties.getNginxConfigToken());
    }

    public String hostCode() {
        String v = stateStore.get().getHostCode();
        return v == null ? "" : v;
    }

    public String upstreamAddress() {
        return override(KEY_UPSTREAM_ADDRESS, properties.getUpstreamAddress());
    }

    public int pollIntervalSeconds() {
        // The default is turned into text so that it goes through the same parse as a stored
        // override.
        String v = override(KEY_POLL_INTERVAL, String.valueOf(properties.getPollIntervalSeconds()));
        try {
            int seconds = Integer.parseInt(v);
            // An override of "5" comes back as 10. An override of "abc" fails to parse, and the
            // properties value is returned as it is, without the 10-second floor.
            return seconds < 10 ? 10 : seconds;
        } catch (NumberFormatException e) {
            return properties.getPollIntervalSeconds();
        }
    }

    /** 保存配置：空值表示保留原有配置不变 */
    public void saveSettings(Map<String, String> form) {
        // Blank or absent form entries are skipped, so this method can add or replace overrides
        // but never clears one. Form keys other than the eight listed are ignored.
        AgentState s = stateStore.get();
        setIfNotBlank(s, KEY_STORE_URL, form.get(KEY_STORE_URL));
        setIfNotBlank(s, KEY_PRODUCT_TOKEN, form.get(KEY_PRODUCT_TOKEN));
        setIfNotBlank(s, KEY_KNOWALL_URL, form.get(KEY_KNOWALL_URL));
        setIfNotBlank(s, KEY_KNOWALL_TOKEN, form.get(KEY_KNOWALL_TOKEN));
        setIfNotBlank(s, KEY_UPSTREAM_ADDRESS, form.get(KEY_UPSTREAM_ADDRESS));
        setIfNotBlank(s, KEY_NGINX_CONFIG_URL, form.get(KEY_NGINX_CONFIG_URL));
        setIfNotBlank(s, KEY_NGINX_CONFIG_TOKEN, form.get(KEY_NGINX_CONFIG_TOKEN));
        setIfNotBlank(s, KEY_POLL_INTERVAL, form.get(KEY_POLL_INTERVAL));
        // One save after all the puts persists the whole state once.
        stateStore.save();
    }

    /** 脱敏展示：长串仅显示前4后4 */
    public static String mask(String secret) {
        if (secret == null || secret.isBlank()) {
            return "未配置";
        }
        // Strings of 4 to 11 characters give only "****", because showing the first and last four
        // would reveal most or all of them. For example, the 16-character "abcdefghijklmnop"
        // becomes "abcd****mnop".
        if (secret.length() < 12) {
            return "****";
        }
        return secret.substring(0, 4) + "****" + secret.substring(secret.length() - 4);
    }

    public boolean isStoreConfigured() {
        // A blank override falls back to the default, so a non-blank property value alone is
        // enough for each half of this check.
        return !storeUrl().isBlank() && !productToken().isBlank();
    }

    public boolean isNginxConfigConfigured() {
        return !nginxConfigUrl().isBlank() && !nginxConfigToken().isBlank();
    }

    public boolean isKnowallConfigured() {
        return !knowallUrl().isBlank() && !knowallToken().isBlank();
    }

    private String override(String key, String defValue) {
        String v = stateStore.get().getConfig().get(key);
        // A blank stored value counts as unset, which is the same rule setIfNotBlank applies on
        // save.
        return (v == null || v.isBlank()) ? defValue : v;
    }

    private void setIfNotBlank(AgentState s, String key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        // Values are trimmed before storing, so a token pasted with surrounding spaces is kept
        // without them.
        s.getConfig().put(key, value.trim());
    }
}
