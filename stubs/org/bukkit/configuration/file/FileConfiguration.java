// Stand-in for the Bukkit API (not served here): a configuration kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration(Map<String, Object> values) {
        super(values);
    }

    public abstract void save(File file) throws IOException;
}
