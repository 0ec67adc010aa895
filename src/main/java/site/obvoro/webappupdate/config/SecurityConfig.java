package site.obvoro.webappupdate.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

import site.obvoro.webappupdate.api.ApiTokenAuthFilter;

/**
 * 安全：本地运维 API（/api/**）走 API Token 过滤器；Web 管理界面走表单登录。
 * 管理员密码优先取口令文件，其次取配置的 BCrypt 哈希。
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig {

    @Bean
    PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /** 密码优先取 ui-password-file 内容；其次取 ui-password-hash；都没有才随机 → 永远登不进 */
    @Bean
    UserDetailsService userDetailsService(WebappUpdateProperties properties) {
        // 1) 口令文件
        String filePassword = readPasswordFile(properties.getUiPasswordFile());
        String passwordHash;
        // The file content is hashed once, when this bean is created, so a change to the file
        // takes effect only after the context restarts.
        if (filePassword != null && !filePassword.isBlank()) {
            passwordHash = new BCryptPasswordEncoder().encode(filePassword.trim());
        } else if (properties.getUiPasswordHash() != null && !properties.getUiPasswordHash().isBlank()) {
            // 2) 显式配置的 BCrypt 哈希
            passwordHash = properties.getUiPasswordHash();
        } else {
            // 3) 都没有：随机密码，永远登不进（需先创建口令文件）
            passwordHash = new BCryptPasswordEncoder().encode(UUID.randomUUID().toString());
        }
        // Exactly one user exists, named by uiUsername with role ADMIN, and whichever hash was
        // chosen above is its only password.
        return new InMemoryUserDetailsManager(User.withUsername(properties.getUiUsername())
                .password(passwordHash).roles("ADMIN").build());
    }

    /** 读口令文件内容（去首尾空白）；路径为空、非普通文件或读取失败时返回 null */
    static String readPasswordFile(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        try {
            // Catching Exception also covers an invalid path string from Path.of, so a bad setting
            // falls back to the hash option instead of failing startup.
            Path file = Path.of(path);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            return Files.readString(file).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** 第一条链（更优先）：/api/** → API Token 认证，不走会话与 CSRF */
    @Bean
    @Order(1)
    SecurityFilterChain api(HttpSecurity http, PasswordEncoder passwordEncoder,
            UserDetailsService userDetailsService, WebappUpdateProperties properties) throws Exception {
        http.securityMatcher("/api/**")
                .csrf(c -> c.disable())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(a -> a.anyRequest().permitAll())
                .addFilterBefore(new ApiTokenAuthFilter(passwordEncoder, userDetailsService, properties),
                        AnonymousAuthenticationFilter.class);
        return http.build();
    }

    /** 第二条链：Web 界面 → 表单登录 */
    @Bean
    @Order(2)
    SecurityFilterChain web(HttpSecurity http) throws Exception {
        // The listed paths, including the API docs and /openapi.json, open without login. Any
        // other request sends an unauthenticated user to /login, and a successful login always
        // lands on /.
        http.authorizeHttpRequests(a -> a.requestMatchers("/login", "/health", "/help", "/", "/css/**", "/favicon.ico",
                        "/error", "/v3/api-docs/**", "/swagger-ui/**", "/swagger-ui.html", "/openapi.json").permitAll()
                .anyRequest().authenticated())
                .formLogin(f -> f.loginPage("/login").defaultSuccessUrl("/", true).permitAll())
                .logout(l -> l.logoutUrl("/logout").logoutSuccessUrl("/login?logout"));
        return http.build();
    }
}
