// Stand-in for the Bukkit API (not served here): a configuration read from and written to YAML
// by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** An unreadable or missing file is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        Object loaded = null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            loaded = new Yaml().load(reader);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e);
        }
        return new YamlConfiguration(sections(loaded));
    }

    /** YAML keys such as 3 load as numbers; a configuration path names every key as a string. */
    private static Map<String, Object> sections(Object loaded) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (loaded instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                Object value = entry.getValue();
                values.put(String.valueOf(entry.getKey()), value instanceof Map ? sections(value) : value);
            }
        }
        return values;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }
}
