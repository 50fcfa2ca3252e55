/*
 * Keeps all namespaces of one data file in memory as nested text maps and writes the whole tree
 * back on flush. The constructor parses the file once. readAll hands out copies, while write and
 * delete change the in-memory maps and set the dirty flag. flush touches the disk only when that
 * flag is set, and it clears the flag only after the move succeeds, so a failed write keeps the
 * changes pending for the next flush. Every data method is synchronized on the instance.
 */
package net.beltaza.lifesteal.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * One YAML file, one top-level section per namespace. Read through SnakeYAML's plain maps, so
 * field names may hold dots.
 */
final class YamlStorage implements Storage {

    private final File file;
    /**
     * Namespace -> record key -> field -> text, as LinkedHashMaps, so flush dumps entries in the
     * order they were read or first written.
     */
    private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();
    private boolean dirty;

    YamlStorage(File file) {
        this.file = file;
        // A missing file leaves the store empty; the first flush that has changes creates the
        // file.
        if (!file.exists()) return;
        try {
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // A root that is no map (an empty file loads as null) gives no data at all.
            if (root instanceof Map<?, ?> spaces) {
                spaces.forEach((ns, records) -> data.put(String.valueOf(ns), records(records)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ein Namensraum als Text; a record or field that is no map or is empty is left out. */
    private static Map<String, Map<String, String>> records(Object raw) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?> records) {
            records.forEach((key, record) -> {
                if (!(record instanceof Map<?, ?> fields)) return;
                Map<String, String> text = new LinkedHashMap<>();
                fields.forEach((field, value) -> {
                    // Null values are dropped and every other value is kept in its string form, so
                    // hearts: 7 and hearts: '7' read the same.
                    if (value != null) text.put(String.valueOf(field), String.valueOf(value));
                });
                out.put(String.valueOf(key), text);
            });
        }
        return out;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        // Each record map is copied, so callers may change the result without touching the stored
        // data.
        data.getOrDefault(ns, Map.of()).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> fields) {
        data.computeIfAbsent(ns, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(fields));
        dirty = true;
    }

    @Override
    public synchronized void delete(String ns, String key) {
        Map<String, Map<String, String>> records = data.get(ns);
        // Removing a key that is not there leaves the flag alone, so no needless rewrite follows.
        if (records != null && records.remove(key) != null) dirty = true;
    }

    /** Writes the whole file through a temporary one, so a crash leaves the old file whole. */
    @Override
    public synchronized void flush() {
        if (!dirty) return;
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path target = file.toPath();
        // The temporary file sits beside the target, e.g. data.yml.tmp, so the move stays within
        // one directory.
        Path temp = target.resolveSibling(file.getName() + ".tmp");
        try {
            Files.createDirectories(target.toAbsolutePath().getParent());
            Files.writeString(temp, new Yaml(options).dump(data), StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dirty = false;
    }

    @Override
    public void close() {
        // Nothing is held open between flushes.
    }
}
