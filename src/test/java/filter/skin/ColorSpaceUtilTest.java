package filter.skin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The skin colour picked in the face tools is handed to the skin filter as hue, saturation and
 * lightness.
 */
public class ColorSpaceUtilTest {

    @Test
    public void darkRedIsFullySaturated() {
        float[] hsl = ColorSpaceUtil.rgbToHsl(0xFF800000);
        assertEquals(0f, hsl[0], 1e-4f);
        assertEquals(1f, hsl[1], 1e-4f);
        assertEquals(128 / 255f / 2, hsl[2], 1e-4f);
    }
}
