/*
 * Stand-in for the server's configuration API; the real YAML work is done by snakeyaml.
 * FileConfigurationOptions: copyDefaults (not stored; the plug-in only sets false), parseComments
 * (on by default) and the header and footer comment lines of a file, one entry per line without
 * the leading "# ", with "" for a blank line and " " for a bare "#".
 */
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.MemorySection;

public class FileConfigurationOptions {
    private boolean parseComments = true;
    private List<String> header = List.of();
    private List<String> footer = List.of();

    public FileConfigurationOptions copyDefaults(boolean value) {
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }

    /** Never null and never with null entries. */
    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> lines) {
        header = MemorySection.commentLines(lines);
        return this;
    }

    public List<String> getFooter() {
        return footer;
    }

    public FileConfigurationOptions setFooter(List<String> lines) {
        footer = MemorySection.commentLines(lines);
        return this;
    }
}
