/*
 * Loads build metadata once, on first use of the class, from a classpath properties file, and
 * answers version and build time from it; a missing key, a missing file or a read error all give
 * "dev".
 */
package site.obvoro.webappupdate.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * 构建信息：读取 spring-boot-maven-plugin（build-info）写入的 META-INF/build-info.properties；
 * 不依赖 Spring 上下文，供 --version 命令行使用。缺失时为 "dev"。
 */
public final class BuildInfo {

    private static final Properties PROPS = load();

    private BuildInfo() {
    }

    public static String version() {
        return PROPS.getProperty("build.version", "dev");
    }

    public static String buildTime() {
        return PROPS.getProperty("build.time", "dev");
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/META-INF/build-info.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception ignored) {
            // 读取失败按 dev 处理
        }
        return props;
    }
}
