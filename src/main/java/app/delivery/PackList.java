/*
 * Holds a fixed list of seven pack names. Arrays.asList makes it fixed-size, so add or remove
 * throws.
 */
package app.delivery;

import java.util.Arrays;
import java.util.List;

/**
 * Pack列表
 */
public class PackList {
    public static final List<String> packNames = Arrays.asList(
            "z_advanced_v7",
            "z_advanced_v8",
            "z_body_v7",
            "z_body_v8",
            "z_tutorial",
            "z_quality",
            "z_resource"
    );
}
