// Stands in for the io.toro.gloop runtime library, which no registry serves: only what this project calls.
package io.toro.gloop.resolver;

import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;

import java.util.Map;

public class GloopResolver {

    private final Map<String, GloopModel> models;

    public GloopResolver(Map<String, GloopModel> models) {
        this.models = models;
    }

    public GloopModel resolveModel(String name) throws GloopException {
        final GloopModel model = models.get(name);
        if (model == null)
            throw new GloopException("No model called " + name + " exists");
        // A copy, so that a caller's changes never reach the model that the package holds.
        return model.copy();
    }
}
