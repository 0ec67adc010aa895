/*
 * Serves /openapi.json by fetching the document at /v3/api-docs over loopback port 8080 and
 * returning the body with a JSON content type, so an error from the fetch propagates to the
 * caller.
 */
package site.obvoro.webappupdate.api;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestClient;

/** 提供 /openapi.json 别名，内容取自本机 /v3/api-docs */
@RestController
public class OpenApiAliasController {

    private final RestClient rest = RestClient.builder().build();

    @GetMapping("/openapi.json")
    public ResponseEntity<String> openapi() {
        String body = rest.get().uri("http://127.0.0.1:8080/v3/api-docs").retrieve().body(String.class);
        return ResponseEntity.ok().header("Content-Type", "application/json").body(body);
    }
}
