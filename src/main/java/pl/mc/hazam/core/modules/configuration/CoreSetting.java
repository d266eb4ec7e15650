/*
 * Describes each editable core setting: its command key, its dotted path in config.yml, its menu
 * label and whether it takes true/false. named() finds a setting by key. value() renders the
 * current value from a CoreConfiguration. parse() checks user text with the same rules
 * CoreConfiguration.decode applies, and suggestions() offers completions.
 */
package pl.mc.hazam.core.modules.configuration;

import java.util.Arrays;
import java.util.List;

/** Editable core settings with their configuration paths and menu labels. */
public enum CoreSetting {
    GLOBAL_LANGUAGE("global-language", "language", "core-menu.global-language", false),
    DEBUG("debug", "debug", "core-menu.debug", true),
    UPDATES("updates", "updates.enabled", "core-menu.update-checks", true),
    CHECK_ON_START("check-on-start", "updates.check-on-start", "core-menu.check-on-start", true),
    NOTIFY_ADMINS("notify-admins", "updates.notify-admins", "core-menu.notifications", true),
    INTERVAL("check-interval-minutes", "updates.check-interval-minutes",
            "core-menu.interval", false),
    TIMEOUT("request-timeout-seconds", "updates.request-timeout-seconds",
            "settings.timeout", false),
    STATISTICS("statistics", "statistics.enabled", "core-menu.statistics", true);

    public final String key;
    /**
     * Dotted path of the key that CoreConfiguration.decode reads for this setting.
     */
    public final String path;
    public final String label;
    /**
     * True for settings whose value is a boolean.
     */
    public final boolean logical;

    CoreSetting(String key, String path, String label, boolean logical) {
        this.key = key;
        this.path = path;
        this.label = label;
        this.logical = logical;
    }

    /**
     * Unknown keys throw IllegalArgumentException rather than returning null.
     */
    public static CoreSetting named(String key) {
        return Arrays.stream(values()).filter(setting -> setting.key.equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown HC setting"));
    }

    /**
     * Non-language values are rendered by string concatenation, e.g. false becomes "false" and 30
     * becomes "30".
     */
    public String value(CoreConfiguration configuration) {
        return switch (this) {
            case GLOBAL_LANGUAGE -> configuration.language();
            case DEBUG -> "" + configuration.debug();
            case UPDATES -> "" + configuration.updatesEnabled();
            case CHECK_ON_START -> "" + configuration.checkOnStart();
            case NOTIFY_ADMINS -> "" + configuration.notifyAdmins();
            case INTERVAL -> "" + configuration.checkIntervalMinutes();
            case TIMEOUT -> "" + configuration.requestTimeoutSeconds();
            case STATISTICS -> "" + configuration.statisticsEnabled();
        };
    }

    /**
     * Returns a Boolean, String or Integer matching the type decode expects. Numbers must be 1 to
     * 4 digits, so signs and overflow are impossible. The range is 5..1440 for INTERVAL and 3..30
     * otherwise, so "0005" is accepted as interval 5 while "+5" is rejected.
     */
    public Object parse(String text) {
        if (logical) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("Expected true or false");
            }
            return Boolean.valueOf(text);
        }
        if (this == GLOBAL_LANGUAGE) {
            if (!text.matches("[A-Za-z][A-Za-z0-9_-]{1,63}\\.yml")) {
                throw new IllegalArgumentException("Invalid language filename");
            }
            return text;
        }
        if (!text.matches("[0-9]{1,4}")) {
            throw new IllegalArgumentException("Invalid numeric setting");
        }
        var value = Integer.parseInt(text);
        var min = this == INTERVAL ? 5 : 3;
        var max = this == INTERVAL ? 1440 : 30;
        if (value < min || value > max) {
            throw new IllegalArgumentException("Setting out of range");
        }
        return value;
    }

    /**
     * For GLOBAL_LANGUAGE the given language list is returned as is; numeric settings get fixed
     * in-range values.
     */
    public List<String> suggestions(List<String> languages) {
        if (logical) {
            return List.of("true", "false");
        }
        return this == GLOBAL_LANGUAGE ? languages
                : this == INTERVAL ? List.of("5", "10", "15", "30", "60", "120", "1440")
                : List.of("3", "5", "10", "15", "20", "30");
    }
}
