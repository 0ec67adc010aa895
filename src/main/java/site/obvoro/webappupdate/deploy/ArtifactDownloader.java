/*
 * Fetches a build artifact over HTTP into a target path and checks its SHA-256 before it appears
 * there. download resolves the address against ConfigService.storeUrl and sends a bearer-token GET
 * through the shared client. It streams the body through a digest into a sibling .tmp file and
 * renames that file onto dest only once both the status and the hash pass. Any failure leaves dest
 * untouched and removes the temporary file.
 */
package site.obvoro.webappupdate.deploy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

import org.springframework.stereotype.Component;

import site.obvoro.webappupdate.config.ConfigService;

/**
 * 制品下载器：将 relativeUrl 解析为完整地址（相对地址拼接商店地址），下载并校验 SHA-256。
 */
@Component
public class ArtifactDownloader {

    private final ConfigService configService;
    /**
     * One client serves every download. The 10-second limit covers only connecting, while each
     * request gets its own 10-minute limit.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    ArtifactDownloader(ConfigService configService) {
        this.configService = configService;
    }

    /**
     * 下载制品到 {@code dest}，校验 SHA-256，失败抛 IOException。
     */
    public void download(String relativeUrl, Path dest, String expectedSha256) throws IOException {
        // Trailing slashes are stripped so that a relative path starting with "/" joins cleanly: a
        // base ending "store//" plus "/a.jar" gives "store/a.jar". Any argument beginning with
        // "http" (so also "https") is used unchanged.
        String base = configService.storeUrl().replaceAll("/+$", "");
        String url = relativeUrl.startsWith("http") ? relativeUrl : base + relativeUrl;
        Files.createDirectories(dest.getParent());

        // Writing to "<name>.tmp" beside dest keeps the later rename on the same file system,
        // which ATOMIC_MOVE needs.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(10))
                    .header("Authorization", "Bearer " + configService.productToken().trim())
                    .GET().build();
            HttpResponse<InputStream> response;
            try {
                response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("下载被中断：" + url);
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                response.body().close();
                throw new IOException("下载失败 HTTP " + response.statusCode() + "：" + url);
            }
            String sha256;
            try (InputStream input = response.body();
                    DigestInputStream digestInput = new DigestInputStream(input, MessageDigest.getInstance("SHA-256"))) {
                // The hash is updated as bytes pass through during the copy, so the data is read
                // only once. The digest is taken only after the copy has consumed the whole
                // stream.
                Files.copy(digestInput, tmp, StandardCopyOption.REPLACE_EXISTING);
                sha256 = HexFormat.of().formatHex(digestInput.getMessageDigest().digest());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 不可用", e);
            }
            // A null or blank expected value skips the check. The comparison ignores case because
            // HexFormat yields lowercase hex.
            if (expectedSha256 != null && !expectedSha256.isBlank()
                    && !expectedSha256.equalsIgnoreCase(sha256)) {
                throw new IOException("SHA-256 校验不通过：" + dest.getFileName()
                        + "（期望 " + expectedSha256 + "，实际 " + sha256 + "）");
            }
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the .tmp file no longer exists, so this only removes
            // leftovers from a failed status, copy, hash or move.
            Files.deleteIfExists(tmp);
        }
    }
}
