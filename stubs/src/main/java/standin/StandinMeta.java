// Stand-in for the Bukkit/Paper server: the meta of an item and its plugin data.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandinMeta implements ItemMeta, PersistentDataContainer {
    private String name;
    private List<String> lore;
    private Map<NamespacedKey, Object> data = new HashMap<>();

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and even a null value is stored, which Bukkit's container rejects.
        data.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = data.get(key);
        // A stored value of another type gives null, where Bukkit throws IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public StandinMeta clone() {
        try {
            StandinMeta copy = (StandinMeta) super.clone();
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinMeta m && Objects.equals(m.name, name) && Objects.equals(m.lore, lore) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, data);
    }
}
