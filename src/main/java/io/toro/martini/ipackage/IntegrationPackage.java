package io.toro.martini.ipackage;

import java.util.List;

/** A package of services and the features it offers. */
public class IntegrationPackage {

    private final List<Object> features;

    public IntegrationPackage(Object... features) {
        this.features = List.of(features);
    }

    /** The package's feature of the given type, or null when it has none. */
    public <T> T getFeature(Class<T> type) {
        for (Object feature : features) {
            if (type.isInstance(feature))
                return type.cast(feature);
        }
        return null;
    }
}
