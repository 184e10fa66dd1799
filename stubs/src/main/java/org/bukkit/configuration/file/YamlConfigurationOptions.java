/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml.
 * YamlConfigurationOptions: the file options with YamlConfigurationOptions return types.
 */
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions parseComments(boolean value) {
        super.parseComments(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions setHeader(List<String> lines) {
        super.setHeader(lines);
        return this;
    }

    @Override
    public YamlConfigurationOptions setFooter(List<String> lines) {
        super.setFooter(lines);
        return this;
    }
}
