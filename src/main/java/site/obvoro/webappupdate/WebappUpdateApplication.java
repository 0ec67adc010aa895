/*
 * Starts the Spring Boot agent with configuration-property scanning and scheduling enabled. When
 * the first argument selects one of two command-line utilities, it prints a single result and
 * exits without starting the context.
 */
package site.obvoro.webappupdate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import site.obvoro.webappupdate.config.BuildInfo;

/**
 * 网络应用更新代理（webapp-update）
 */
@SpringBootApplication
@ConfigurationPropertiesScan
@EnableScheduling
public class WebappUpdateApplication {

    public static void main(String[] args) {
        // 运维小工具：生成 BCrypt 密码哈希，供 ui-password-hash 使用
        if (args.length >= 2 && "--hash-password".equals(args[0])) {
            // Prints a freshly salted BCrypt hash of args[1], so two runs give different strings
            // that both match the same password.
            System.out.println(new BCryptPasswordEncoder().encode(args[1]));
            return;
        }
        // 运维小工具：打印构建版本
        if (args.length >= 1 && "--version".equals(args[0])) {
            System.out.println(BuildInfo.version());
            return;
        }
        SpringApplication.run(WebappUpdateApplication.class, args);
    }
}
