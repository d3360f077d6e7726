/*
 * Holds a model's surface colors and settings. Both constructors default to white ambient, diffuse
 * and specular, shininess 128 and alpha 1, and the setters store the caller's array itself, so
 * later changes to it show through.
 */
package gl.scene;

public class Material {
    public String name;
    public float[] ambient;
    public float[] diffuse;
    public float[] specular;
    public float shininess;
    public float alpha;

    public void setAmbient(float[] ambient) {
        this.ambient = ambient;
    }

    public void setDiffuse(float[] diffuse) {
        this.diffuse = diffuse;
    }

    public void setSpecular(float[] specular) {
        this.specular = specular;
    }

    public Material() {
        this(null);
    }

    public Material(String name) {
        this.name = name;
        ambient = new float[]{1.0f, 1.0f, 1.0f};
        diffuse = new float[]{1.0f, 1.0f, 1.0f};
        specular = new float[]{1.0f, 1.0f, 1.0f};
        shininess = 128;
        alpha = 1.0f;
    }
}
