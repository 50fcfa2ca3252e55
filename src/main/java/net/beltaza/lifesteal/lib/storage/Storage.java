package net.beltaza.lifesteal.lib.storage;

import java.util.Map;

/**
 * Ein Speicher fuer Datensaetze: per namespace, records by key, each a map of field names to
 * text. Writes become durable on {@link #flush()}.
 */
public interface Storage {

    /** Every record of the namespace, key -> (field -> text). */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the record. */
    void write(String ns, String key, Map<String, String> fields);

    void delete(String ns, String key);

    /** Puts the pending changes on disk. */
    void flush();

    void close();
}
