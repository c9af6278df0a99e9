/*
 * Turns each model.NAME entry of the settings into a model whose fields are all null, and serves
 * the models through one resolver. For example, model.order=id, customer gives a model named order
 * with the fields id and customer.
 */
package io.toro.martini.ipackage;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.resolver.GloopResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The package's models, saved in the settings as model.NAME=field,field,... */
public class GloopFeature {

    private final GloopResolver gloopResolver;

    public GloopFeature(Properties settings) {
        final Map<String, GloopModel> models = new HashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("model.")) {
                final GloopModel model = new GloopModel(key.substring("model.".length()));
                // Fields are trimmed, so spaces after the commas are ignored. An empty value still
                // yields one field with an empty name.
                for (String field : settings.getProperty(key).split(","))
                    model.set(field.trim(), null);
                models.put(model.getName(), model);
            }
        }
        gloopResolver = new GloopResolver(models);
    }

    public GloopResolver getGloopResolver() {
        return gloopResolver;
    }
}
