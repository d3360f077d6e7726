// Stand-in for the com.demo.m3d OBJ model parser (the library is not served anywhere): reads a
// Wavefront .obj file (v, vt, vn, f; faces fanned into triangles) into one gl.scene.Model per object.
package com.demo.m3d.parse;

import gl.scene.Model;
import gl.scene.ModelRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjParser {
    private final File file;
    private final ModelRepository repository;

    private final List<float[]> positions = new ArrayList<>();
    private final List<float[]> texCoords = new ArrayList<>();
    private final List<float[]> normals = new ArrayList<>();

    private String name;
    private Map<String, Integer> corners = new HashMap<>();
    private List<Float> vertexData = new ArrayList<>(), texData = new ArrayList<>(), normalData = new ArrayList<>();
    private List<Integer> indices = new ArrayList<>();

    public ObjParser(String dir, String fileName, ModelRepository repository) {
        this.file = new File(dir, fileName);
        this.repository = repository;
        this.name = fileName;
    }

    /** Adds the file's models to the repository; a missing or unreadable file adds none. */
    public void parse() {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v": positions.add(floats(parts, 3)); break;
                    case "vt": texCoords.add(floats(parts, 2)); break;
                    case "vn": normals.add(floats(parts, 3)); break;
                    case "o": case "g":
                        finishModel();
                        name = parts.length > 1 ? parts[1] : name;
                        break;
                    case "f":
                        for (int i = 2; i + 1 < parts.length; i++) {
                            indices.add(corner(parts[1]));
                            indices.add(corner(parts[i]));
                            indices.add(corner(parts[i + 1]));
                        }
                        break;
                    default: break;
                }
            }
            finishModel();
        } catch (IOException | RuntimeException e) {
            // an unreadable model leaves the repository as it was
        }
    }

    private static float[] floats(String[] parts, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count && i + 1 < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i + 1]);
        }
        return values;
    }

    /** The index of a v/vt/vn corner, each distinct corner stored once. */
    private int corner(String spec) {
        Integer known = corners.get(spec);
        if (known != null) {
            return known;
        }
        String[] ids = spec.split("/");
        add(vertexData, positions, ids, 0, 3);
        add(texData, texCoords, ids, 1, 2);
        add(normalData, normals, ids, 2, 3);
        int index = corners.size();
        corners.put(spec, index);
        return index;
    }

    private static void add(List<Float> out, List<float[]> from, String[] ids, int slot, int size) {
        float[] value = slot < ids.length && !ids[slot].isEmpty()
                ? from.get(resolve(Integer.parseInt(ids[slot]), from.size())) : new float[size];
        for (float v : value) {
            out.add(v);
        }
    }

    /** OBJ indices count from 1, negative ones from the end. */
    private static int resolve(int index, int size) {
        return index < 0 ? size + index : index - 1;
    }

    private void finishModel() {
        if (!indices.isEmpty()) {
            Model model = new Model();
            model.setName(name);
            model.setData(toArray(vertexData), toArray(texData), toArray(normalData));
            int[] list = new int[indices.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = indices.get(i);
            }
            model.setIndices(list);
            repository.addModel(name, model);
        }
        corners = new HashMap<>();
        vertexData = new ArrayList<>();
        texData = new ArrayList<>();
        normalData = new ArrayList<>();
        indices = new ArrayList<>();
    }

    private static float[] toArray(List<Float> values) {
        float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
