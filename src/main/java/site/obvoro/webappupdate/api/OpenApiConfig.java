package site.obvoro.webappupdate.api;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import org.springframework.context.annotation.Configuration;

/** OpenAPI 元信息：宣告 Bearer 认证（API Token）。访问地址：/swagger-ui.html、/v3/api-docs */
@Configuration
@OpenAPIDefinition(info = @Info(
        title = "网络应用更新代理 webapp-update",
        version = "1.0",
        description = "认证：Authorization: Bearer <访问口令>（口令见主机 /root/.webapp-update.key）。"
                + "服务仅监听 127.0.0.1；远程访问用 SSH 隧道。"))
@SecurityScheme(name = "bearerAuth", type = SecuritySchemeType.HTTP, scheme = "bearer")
public class OpenApiConfig {
}
