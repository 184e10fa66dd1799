/*
 * Stand-in for the server's configuration API, doing the real YAML work on snakeyaml.
 * YamlConfiguration: parses YAML with snakeyaml's node and comment support (mappings become
 * sections, mappings inside lists stay Maps, keys become Strings) and dumps the tree back with
 * snakeyaml in block style with a 2-space indent and unescaped UTF-8. Strings that would read back
 * as another type are quoted. Key comments, inline comments, the header (the comment block above
 * the first key, up to its last blank line) and the footer (comments after the last key) survive
 * a save and load. A comment line is kept as its text without "# "; a blank line is "" and a
 * bare "#" is " ", so both come back as they were.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());
    /** Keys written as plain YAML integers, because they read back as the same text. */
    private static final Pattern INTEGER_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,17})");

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    /** Never throws: a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (NoSuchFileException missing) {
            // an absent file is simply empty
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return configuration;
    }

    /** Never throws: unreadable text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from a reader", exception);
        }
        return configuration;
    }

    // ---- loading ----

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options.parseComments());
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Node document;
        try {
            document = new Yaml(loaderOptions).compose(new StringReader(contents));
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Malformed YAML: " + exception.getMessage(), exception);
        }
        if (document instanceof ScalarNode scalar && scalar.getTag().equals(Tag.NULL)) {
            document = null;
        }
        if (document != null && !(document instanceof MappingNode)) {
            throw new InvalidConfigurationException("The top level of the YAML is not a mapping");
        }
        clear();
        if (document == null) {
            return;
        }
        try {
            MappingNode root = (MappingNode) document;
            splitHeader(root);
            read(root, this, new ValueConstructor(loaderOptions));
            options.setFooter(text(root.getEndComments()));
        } catch (RuntimeException exception) {
            // snakeyaml reports bad values such as "!!int x" with YAMLException or
            // NumberFormatException.
            clear();
            throw new InvalidConfigurationException("Malformed YAML: " + exception.getMessage(), exception);
        }
    }

    private void clear() {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        options.setHeader(List.of());
        options.setFooter(List.of());
    }

    /** The first key's comments up to their last blank line are the header. */
    private void splitHeader(MappingNode root) {
        if (root.getValue().isEmpty()) {
            return;
        }
        Node firstKey = root.getValue().get(0).getKeyNode();
        List<CommentLine> block = firstKey.getBlockComments();
        if (block == null) {
            return;
        }
        for (int i = block.size() - 1; i >= 0; i--) {
            if (block.get(i).getCommentType() == CommentType.BLANK_LINE) {
                options.setHeader(text(block.subList(0, i)));
                firstKey.setBlockComments(new ArrayList<>(block.subList(i + 1, block.size())));
                return;
            }
        }
    }

    private static void read(MappingNode node, ConfigurationSection section, ValueConstructor constructor) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.value(keyNode));
            if (valueNode instanceof MappingNode mapping) {
                read(mapping, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.value(valueNode));
            }
            section.setComments(key, text(keyNode.getBlockComments()));
            List<String> inline = text(keyNode.getInLineComments());
            inline.addAll(text(valueNode.getInLineComments()));
            section.setInlineComments(key, inline);
        }
    }

    /** "# text" gives "text", a blank line gives "" and a bare "#" gives " ". */
    private static List<String> text(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (CommentLine line : lines) {
                String value = line.getValue();
                if (line.getCommentType() == CommentType.BLANK_LINE) {
                    result.add("");
                } else if (value.isBlank()) {
                    result.add(" ");
                } else {
                    result.add(value.startsWith(" ") ? value.substring(1) : value);
                }
            }
        }
        return result;
    }

    /** Gives access to snakeyaml's safe construction of single nodes. */
    private static final class ValueConstructor extends SafeConstructor {
        ValueConstructor(LoaderOptions options) {
            super(options);
        }

        Object value(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    // ---- saving ----

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setAllowUnicode(true);
        dumperOptions.setSplitLines(false);
        dumperOptions.setProcessComments(true);
        Representer representer = new Representer(dumperOptions);

        MappingNode root = mapping(this, representer);
        if (root.getValue().isEmpty()) {
            // No key to hang the comments on: they are written as plain text.
            StringBuilder text = new StringBuilder();
            List<String> lines = new ArrayList<>(options.getHeader());
            lines.addAll(options.getFooter());
            for (String line : lines) {
                text.append(line.isEmpty() ? "" : line.isBlank() ? "#" : "# " + line).append('\n');
            }
            return text.toString();
        }
        if (!options.getHeader().isEmpty()) {
            Node firstKey = root.getValue().get(0).getKeyNode();
            List<CommentLine> block = comments(options.getHeader(), CommentType.BLOCK);
            block.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            block.addAll(firstKey.getBlockComments());
            firstKey.setBlockComments(block);
        }
        root.setEndComments(comments(options.getFooter(), CommentType.BLOCK));
        StringWriter out = new StringWriter();
        new Yaml(representer, dumperOptions).serialize(root, out);
        return out.toString();
    }

    private static MappingNode mapping(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Tag keyTag = INTEGER_KEY.matcher(key).matches() ? Tag.INT : Tag.STR;
            Node keyNode = new ScalarNode(keyTag, key, null, null, DumperOptions.ScalarStyle.PLAIN);
            Node valueNode = value instanceof ConfigurationSection child
                    ? mapping(child, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(comments(section.getComments(key), CommentType.BLOCK));
            Node inlineHolder = valueNode instanceof ScalarNode ? valueNode : keyNode;
            inlineHolder.setInLineComments(comments(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** "text" gives "# text", "" a blank line and " " a bare "#" (inline: both a bare "#"). */
    private static List<CommentLine> comments(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line.isEmpty() && type == CommentType.BLOCK) {
                result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                result.add(new CommentLine(null, null, line.isBlank() ? "" : " " + line, type));
            }
        }
        return result;
    }
}
