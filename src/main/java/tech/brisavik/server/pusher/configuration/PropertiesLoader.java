/*
 * Loads the service's JSON configuration by merging a classpath file under default_config with an
 * optional file in an external directory. It then publishes pool, cache and logging settings
 * through static fields that other beans read. The external directory comes from the pcp_config
 * property or, failing that, from the first existing directory in a fixed list. getConfig builds
 * the merged config once and keeps it. Per-app credentials and per-system templates are read from
 * disk again on each call; each lookup merges external and classpath files and fails only when no
 * source could be read.
 */
package tech.brisavik.server.pusher.configuration;

import static tech.brisavik.server.pusher.utils.LogUtils.error;
import static tech.brisavik.server.pusher.utils.LogUtils.log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

import tech.brisavik.server.pusher.exception.PusherError;
import tech.brisavik.server.pusher.exception.PusherException;
import tech.brisavik.server.pusher.utils.PusherUtils;

@Component
public class PropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

    public static Boolean debugMode = null;

    /**
     * Searched in order; the first directory that exists is used, even if it holds no config file.
     */
    static String[] paths = {"/opt/pc/pc_pusher", "C:\\pc\\pc_pusher"};

    /**
     * Filled by initializingProperties and read by AppConfig when sizing the executor and
     * connection pool; they stay 0 until that runs.
     */
    static int coreSize, maxCoreSize, queueSize;
    public static int notificationsCacheSize;
    public static boolean performanceLog;
    public static long performanceLogPeriod;

    /**
     * Holds the literal placeholder text when the property is unresolved, which
     * initializingProperties checks for.
     */
    @Value("${pcp_config}")
    private String pathToConfig;

    private final String pathToDefaultConfig = "default_config";

    /**
     * Cache of the merged config; it stays null until the first getConfig call completes.
     */
    private JSONObject appConfig = null;

    @PostConstruct
    private void initializingProperties() throws PusherException {
        // With no pcp_config set, the fixed directories are tried. If none exists, pathToConfig
        // stays null and only classpath files are used.
        if (this.pathToConfig.equals("${pcp_config}")) {
            this.pathToConfig = null;
            for (String path : paths) {
                Path pathToDirectory = Paths.get(path);
                if (Files.exists(pathToDirectory)) {
                    this.pathToConfig = path;
                    log(logger, "Found path to config: " + path);
                    break;
                }
            }
        }

        // Missing keys fail here: getInt, getJSONObject and getBoolean throw JSONException, which
        // aborts bean creation. Only debug_info is optional, defaulting to false through
        // optBoolean.
        this.appConfig = getConfig();
        debugMode = appConfig.optBoolean("debug_info");
        notificationsCacheSize = appConfig.getInt("notification_status_buffer_size");

        JSONObject pushTasksPool = appConfig.getJSONObject("push_tasks_pool");
        coreSize = pushTasksPool.getInt("core_size");
        maxCoreSize = pushTasksPool.getInt("max_core_size");
        queueSize = pushTasksPool.getInt("queue_size");

        performanceLog = appConfig.getBoolean("performance_log");
        performanceLogPeriod = appConfig.getInt("performance_log_period");
    }


    /**
     * The first call, from initializingProperties, builds the merged config; later calls return
     * the stored object without rereading any file.
     */
    JSONObject getConfig() throws PusherException {

        if (appConfig != null) {
            return appConfig;
        }

        JSONObject defaultConfig = null;
        JSONObject externalConfig = null;

        try {
            var defaultConfigFileStream = new ClassPathResource(this.pathToDefaultConfig + "/pusher.conf.json").getInputStream();
            String defaultConfigContent = new String(FileCopyUtils.copyToByteArray(defaultConfigFileStream), StandardCharsets.UTF_8);
            log(logger, "default config file content: \n" + defaultConfigContent);
            defaultConfig = new JSONObject(defaultConfigContent);
        } catch (Exception exception) {
            // A missing or unparsable default file is only logged, so an external file alone is
            // enough.
            log(logger, "Can't load default config: " + exception.getMessage());
        }

        if (this.pathToConfig != null && !this.pathToConfig.isEmpty()) {
            try {
                File externalConfigFile = new File(this.pathToConfig + "/pusher.conf.json");
                externalConfig = new JSONObject(Files.readString(externalConfigFile.toPath()));
                log(logger, "external config file content: \n" + externalConfig.toString(4));
            } catch (Exception exception) {
                log(logger, "Can't load external config, description: " + exception.getMessage());
            }
        }

        if (defaultConfig == null && externalConfig == null) {
            throw new PusherException(PusherError.NO_CONFIG_DEFINED, "Can not get default or external config");
        }

        // Either argument may be null here; the external object is passed first.
        JSONObject resultConfig = PusherUtils.deepJSONMerge(externalConfig, defaultConfig);
        log(logger, "result config: \n" + resultConfig.toString(4));
        return resultConfig;
    }

    public JSONObject getAppCredentials(String appId) throws PusherException {

        if (appId == null || appId.isEmpty()) {
            throw new PusherException(PusherError.APPID_IS_EMPTY, "AppId is empty, check method arguments");
        }

        JSONObject pushDefaultCredentials = null;

        try {
            // The resolved path is discarded; the call serves as a check. It throws
            // IllegalArgumentException, caught below, when appId escapes the apps directory: for
            // example, "../x" normalizes to default_config/x.json, which lies outside
            // default_config/apps.
            resolveInside(Paths.get(this.pathToDefaultConfig, "apps"), appId + ".json");
            var configStream = new ClassPathResource(this.pathToDefaultConfig + "/apps/" + appId + ".json").getInputStream();
            String configContent = new String(FileCopyUtils.copyToByteArray(configStream), StandardCharsets.UTF_8);
            pushDefaultCredentials = new JSONObject(configContent);
        } catch (Exception exception) {
            log(logger, "Can't get default credentials for app_id " + appId);
        }

        JSONObject pushExternalCredentials = null;

        if (this.pathToConfig != null && !this.pathToConfig.isEmpty()) {
            try {
                // The same check guards the external path, so a rejected appId leaves both sources
                // null and ends in CANT_GET_ANY_CREDENTIALS.
                File file = resolveInside(Paths.get(this.pathToConfig, "apps"), appId + ".json").toFile();
                pushExternalCredentials = new JSONObject(Files.readString(file.toPath()));
            } catch (Exception e) {
                log(logger, "Can't get external credentials for app_id " + appId + ": " + e.getMessage());
            }
        }

        if (pushDefaultCredentials == null && pushExternalCredentials == null) {
            throw new PusherException(PusherError.CANT_GET_ANY_CREDENTIALS, "Can't get any credentials for app_id " + appId);
        }

        return PusherUtils.deepJSONMerge(pushExternalCredentials, pushDefaultCredentials);
    }

    public JSONObject getTemplates(String systemId) throws PusherException {
        JSONObject defaultPushTemplates = null;
        JSONObject externalTemplates = null;
        JSONObject externalTemplatesSystemId = null;

        try {
            var defaultConfigStream = new ClassPathResource(this.pathToDefaultConfig + "/systems/default.json").getInputStream();
            String defaultConfigContent = new String(FileCopyUtils.copyToByteArray(defaultConfigStream), StandardCharsets.UTF_8);
            defaultPushTemplates = new JSONObject(defaultConfigContent);

        } catch (Exception e) {
            error(logger, "Cant get or read default templates", e);
        }

        if (this.pathToConfig != null && !this.pathToConfig.isEmpty()) {
            externalTemplates = loadExternalTemplates(null);
            // A null systemId skips the system-specific file, leaving only the two default
            // template files.
            if (systemId != null) {
                externalTemplatesSystemId = loadExternalTemplates(systemId);
            }
        }

        if (defaultPushTemplates == null && externalTemplates == null && externalTemplatesSystemId == null) {
            throw new PusherException(PusherError.CANT_READ_ANY_TEMPLATES, "Can't read any templates for system_id " + systemId);
        }

        // System-specific templates are merged with the external defaults first, and that result
        // is then merged with the classpath defaults.
        JSONObject templates = PusherUtils.deepJSONMerge(externalTemplatesSystemId, externalTemplates);
        return PusherUtils.deepJSONMerge(templates, defaultPushTemplates);
    }

    private JSONObject loadExternalTemplates(String systemId) {
        JSONObject pushExternalTemplates = null;
        try {

            File file;
            if (systemId != null) {
                file = resolveInside(Paths.get(this.pathToConfig, "systems"), systemId + ".json").toFile();
            } else {
                // The fixed file name needs no resolveInside check.
                file = new File(this.pathToConfig + "/systems/default.json");
            }

            pushExternalTemplates = new JSONObject(Files.readString(file.toPath()));
        } catch (Exception e) {
            log(logger, "Can't read external templates with this systemId " + systemId + ": " + e.getMessage());
        }

        return pushExternalTemplates;
    }

    /**
     * Normalizes both paths and accepts the result only when it lies strictly below the base. An
     * absolute name, or one with .. that lands elsewhere, throws, as does a name that resolves to
     * the base itself.
     */
    private static Path resolveInside(Path base, String fileName) {
        Path normalizedBase = base.normalize();
        Path resolved = normalizedBase.resolve(fileName).normalize();
        if (!resolved.startsWith(normalizedBase) || resolved.equals(normalizedBase)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return resolved;
    }

    /**
     * Changes only the directory. The merged config is already cached, so getConfig keeps
     * returning it, while credential and template lookups use the new path on their next call.
     */
    void testAppConfig(Path pathToExternal) {
        this.pathToConfig = pathToExternal.toString();
    }

    public String getPathToConfig() {
        return pathToConfig;
    }

    public String getPathToDefaultConfig() {
        return pathToDefaultConfig;
    }

    /**
     * Returns the cached merged config, which is null before initializingProperties has run.
     */
    public JSONObject getAppConfig() {
        return appConfig;
    }
}
