/*
 * Checks how PropertiesLoader merges an external config folder over its bundled config: main
 * settings, per-app credentials under apps/ and per-system templates under systems/. Each test
 * writes its files into a fresh temporary folder that is handed to the loader before the test
 * runs.
 */
package tech.brisavik.server.pusher.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;

class PropertiesLoaderTest {

    @TempDir
    Path config;

    private final PropertiesLoader loader = new PropertiesLoader();

    @BeforeEach
    void pointAtExternalConfig() {
        loader.testAppConfig(config);
    }

    /**
     * Creates the parent folders first, so nested names such as apps/demo.json can be written.
     */
    private void write(String file, String content) throws IOException {
        Path path = config.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    @Test
    void externalConfigOverridesBundledOne() throws Exception {
        // Only core_size is given, yet max_core_size must still read 16. The external file is
        // therefore merged into nested objects key by key rather than replacing push_tasks_pool
        // whole.
        write("pusher.conf.json", "{\"debug_info\": true, \"push_tasks_pool\": {\"core_size\": 2}}");
        JSONObject result = loader.getConfig();
        assertTrue(result.getBoolean("debug_info"));
        assertEquals(2, result.getJSONObject("push_tasks_pool").getInt("core_size"));
        assertEquals(16, result.getJSONObject("push_tasks_pool").getInt("max_core_size"));
    }

    @Test
    void emptyExternalConfigKeepsBundledOne() throws Exception {
        write("pusher.conf.json", "{}");
        assertEquals(1000, loader.getConfig().getInt("notification_status_buffer_size"));
    }

    @Test
    void appWithoutCredentialsFileHasNoCredentials() {
        PusherException e = assertThrows(PusherException.class, () -> loader.getAppCredentials("no_such_app"));
        assertEquals(PusherError.CANT_GET_ANY_CREDENTIALS, e.getError());
    }

    @Test
    void appIdCannotEscapeAppsFolder() throws Exception {
        write("secret.json", "{\"telegram\": {\"bot_url\": \"http://bot\"}}");
        write("apps/demo.json", "{\"telegram\": {\"bot_url\": \"http://bot\"}}");
        assertEquals("http://bot", loader.getAppCredentials("demo").getJSONObject("telegram").getString("bot_url"));
        // With secret.json at the folder root, an app id of ../secret would reach it through
        // apps/. The loader must refuse it with the same error as an app that has no file.
        PusherException e = assertThrows(PusherException.class, () -> loader.getAppCredentials("../secret"));
        assertEquals(PusherError.CANT_GET_ANY_CREDENTIALS, e.getError());
    }

    @Test
    void systemTemplatesOverrideExternalDefaultOnes() throws Exception {
        write("systems/default.json", "{\"android\": {\"title\": \"default\", \"body\": \"default\"}}");
        // bank.json gives only a title, so the body must come from default.json. A system with no
        // file of its own, other here, gets the default templates whole.
        write("systems/bank.json", "{\"android\": {\"title\": \"bank\"}}");
        JSONObject android = loader.getTemplates("bank").getJSONObject("android");
        assertEquals("bank", android.getString("title"));
        assertEquals("default", android.getString("body"));
        assertEquals("default", loader.getTemplates("other").getJSONObject("android").getString("title"));
    }
}
