/*
 * Holds models in a concurrent map keyed by the lower-cased id, so lookups ignore case and
 * registering an id again replaces the earlier model.
 */
package com.dorbelia.ml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelRegistry {
    private final Map<String, CheatModel> models = new ConcurrentHashMap<>();

    public void register(CheatModel m) {
        models.put(m.id().toLowerCase(), m);
    }

    public void unregister(String id) {
        models.remove(id.toLowerCase());
    }

    public CheatModel get(String id) {
        return models.get(id.toLowerCase());
    }

    public boolean has(String id) {
        return models.containsKey(id.toLowerCase());
    }

    public void clear() {
        models.clear();
    }
}
