/*
 * Reads a fastjson float array and lays it over a clone of FaceReshape.defaultIntensities. With
 * three values, only slots 0..2 change and the rest keep their defaults. Values past the enum
 * count are dropped, and null input yields the defaults.
 */
package com.weltetec.xt.model.image;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

public class FaceReshapeDeserializer implements ObjectDeserializer {

    @Override
    public float[] deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        final float[] other = parser.parseObject(float[].class);
        final float[] result = FaceReshape.defaultIntensities.clone();

        if (other == null) {
            return result;
        }

        System.arraycopy(other, 0, result, 0, Math.min(other.length, result.length));
        return result;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
