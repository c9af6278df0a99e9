// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.object.property;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named record of named properties, kept in the order they were set. */
public class GloopModel {

    private String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public GloopModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object get(String property) {
        return properties.get(property);
    }

    public void set(String property, Object value) {
        properties.put(property, value);
    }

    public void addChild(GloopModel child) {
        if (child != null)
            properties.put(child.getName(), child);
    }

    /** The properties, or null while the model holds none. */
    public Map<String, Object> getValue() {
        return properties.isEmpty() ? null : properties;
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(getValue());
    }

    public GloopModel copy() {
        final GloopModel copy = new GloopModel(name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name + properties;
    }
}
