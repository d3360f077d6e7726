/*
 * Stores models in a HashMap keyed by name; null models are ignored, a repeated name replaces the
 * earlier model, and getModels returns the map's live values view in unspecified order.
 */
package gl.scene;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class HashModelRepository implements ModelRepository {
    public Map<String, Model> models = new HashMap<>();
    public Vector<?> unusedList1 = new Vector<>();
    public Vector<?> unusedList2 = new Vector<>();
    public Vector<?> unusedList3 = new Vector<>();

    @Override
    public Collection<Model> getModels() {
        return models.values();
    }

    @Override
    public void addModel(String name, Model model) {
        if (null != model) {
            models.put(name, model);
        }
    }

}
