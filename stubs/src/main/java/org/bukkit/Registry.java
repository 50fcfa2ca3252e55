// Stand-in for the Bukkit/Paper server API: only what SKLifesteal calls.
package org.bukkit;

import java.util.Iterator;
import java.util.List;

import org.bukkit.attribute.Attribute;

/** Keyed game values by key. This server knows one attribute, max_health. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Attribute> ATTRIBUTE = new Listed<>(List.of(Attribute.MAX_HEALTH));

    T get(NamespacedKey key);

    /** A registry over a fixed list. */
    final class Listed<T extends Keyed> implements Registry<T> {
        private final List<T> values;

        Listed(List<T> values) {
            this.values = values;
        }

        @Override
        public T get(NamespacedKey key) {
            for (T value : values) {
                if (value.getKey().equals(key)) return value;
            }
            return null;
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }
    }
}
