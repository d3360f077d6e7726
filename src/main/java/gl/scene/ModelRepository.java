/*
 * Contract for adding models by name and listing every stored model.
 */
package gl.scene;

import java.util.Collection;

public interface ModelRepository {
    Collection<Model> getModels();
    void addModel(String name, Model model);
}
