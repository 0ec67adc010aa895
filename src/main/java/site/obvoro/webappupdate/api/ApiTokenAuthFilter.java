/*
 * Protects API requests with a bearer token that is checked against the stored password of the
 * configured UI user. Each request either gets a 401 JSON body from reject and goes no further, or
 * gets a new authenticated SecurityContext before the chain continues. The user is loaded through
 * UserDetailsService on every request and compared through the PasswordEncoder, so a change to the
 * UI password changes the accepted token at once.
 */
package site.obvoro.webappupdate.api;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.filter.OncePerRequestFilter;

import site.obvoro.webappupdate.config.WebappUpdateProperties;

import tools.jackson.databind.json.JsonMapper;

/**
 * API 认证：Authorization: Bearer <访问口令>，口令即 Web 界面管理员密码（口令文件或 BCrypt 哈希）。
 * 缺失、格式不对或口令错误一律 401，请求不会到达控制器。
 */
public class ApiTokenAuthFilter extends OncePerRequestFilter {

    private final PasswordEncoder passwordEncoder;
    private final UserDetailsService userDetailsService;
    private final WebappUpdateProperties properties;

    public ApiTokenAuthFilter(PasswordEncoder passwordEncoder, UserDetailsService userDetailsService,
                              WebappUpdateProperties properties) {
        this.passwordEncoder = passwordEncoder;
        this.userDetailsService = userDetailsService;
        this.properties = properties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The 7 skipped characters are "Bearer " with its space; a header of "Bearer" followed
        // only by spaces is reported as missing, not as wrong.
        if (header == null || !header.startsWith("Bearer ") || header.substring(7).isBlank()) {
            reject(response, "缺少访问口令：请使用 Authorization: Bearer <访问口令>");
            return;
        }
        // The header carries no username: the token is always matched against the one account
        // named by uiUsername.
        UserDetails user = userDetailsService.loadUserByUsername(properties.getUiUsername());
        // The token is trimmed before matching, so trailing spaces are ignored; matches takes the
        // raw token first and the stored encoded password second.
        if (!passwordEncoder.matches(header.substring(7).trim(), user.getPassword())) {
            reject(response, "访问口令错误");
            return;
        }
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        // Credentials are null, so the token itself is not kept in the Authentication.
        context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities()));
        SecurityContextHolder.setContext(context);
        chain.doFilter(request, response);
    }

    private void reject(HttpServletResponse response, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("application/json;charset=UTF-8");
        // The body is a JSON object with success=false and the message, written as UTF-8 bytes to
        // match the declared charset.
        response.getOutputStream().write(JsonMapper.builder().build()
                .writeValueAsString(Map.of("success", false, "message", message)).getBytes(StandardCharsets.UTF_8));
    }
}
