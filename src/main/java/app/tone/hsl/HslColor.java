/*
 * Describes the swatches of an HSL color tool: each entry pairs an id and a swatch color with a
 * ColorPalette and a selected flag. getAllColors builds the eight built-in entries once and keeps
 * them in a static list that every later call returns.
 */
package app.tone.hsl;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class HslColor {
    /**
     * Ids 1 to 8 are unique in the built-in list; HslColorAdapter.refreshItem matches entries by
     * this id.
     */
    public int id;
    public int color;
    public ColorPalette palette;
    /**
     * Separate from any adapter's selection; HslColorAdapter shows this flag as the inner circle
     * and its own selection as the ring.
     */
    public boolean selected = false;

    public HslColor(int id, int color, ColorPalette palette) {
        this.id = id;
        this.color = color;
        this.palette = palette;
    }

    /**
     * Static and shared: every caller gets the same list and the same HslColor objects, selected
     * flags included, for the life of the class.
     */
    public static List<HslColor> colorList;

    /**
     * Built lazily on the first call, behind a null check with no locking. Palettes differ in
     * length: entry 2 has two line and two track colors where the others have three.
     */
    public static List<HslColor> getAllColors() {
        if (colorList == null) {
            colorList = new ArrayList<>();

            colorList.add(new HslColor(1, Color.parseColor("#C13D51"),
                    new ColorPalette(new String[]{"#222222", "#FF0000","#FF5527"},
                            new String[]{"#222222", "#5C5C5C","#FF2B2B"},
                            new String[]{"#222222", "#FF2B2B","#FFFFFF"})));

            colorList.add(new HslColor(2, Color.parseColor("#EF8E57"),
                    new ColorPalette(new String[]{"#DF2F3B", "#DED236"},
                            new String[]{"#AFAFAF", "#E95800"},
                            new String[]{"#1B0600", "#E95901","#FCF8F5"})));

            colorList.add(new HslColor(3, Color.parseColor("#FAE566"),
                    new ColorPalette(new String[]{"#222222", "#FFA00A","#85EF13"},
                            new String[]{"#222222", "#5C5C5C","#F0CD06"},
                            new String[]{"#222222", "#EFCC07","#FFFFFF"})));


            colorList.add(new HslColor(4, Color.parseColor("#85FB66"),
                    new ColorPalette(new String[]{"#222222", "#80FF0F","#00EAB0"},
                            new String[]{"#222222", "#5C5C5C","#ACFF0C"},
                            new String[]{"#222222", "#A3FF11","#FFFFFF"})));

            colorList.add(new HslColor(5,  Color.parseColor("#63d5e9"),
                    new ColorPalette(new String[]{"#222222", "#00D80A","#2865FF"},
                            new String[]{"#222222", "#5C5C5C","#00CA05"},
                            new String[]{"#222222", "#07D307","#FFFFFF"})));


            colorList.add(new HslColor(6, Color.parseColor("#5F9BF8"),
                    new ColorPalette(new String[]{"#222222", "#00C6FF","#2837FF"},
                            new String[]{"#222222", "#5C5C5C","#0BF1FF"},
                            new String[]{"#222222", "#0AD2F0","#FFFFFF"})));
            colorList.add(new HslColor(7, Color.parseColor("#A74FF6"),
                    new ColorPalette(new String[]{"#222222", "#2C07E5","#8E17F3"},
                            new String[]{"#222222", "#5C5C5C","#113EFF"},
                            new String[]{"#222222", "#1B50F9","#FFFFFF"})));
            colorList.add(new HslColor(8, Color.parseColor("#EA44A3"),
                    new ColorPalette(new String[]{"#222222", "#BC02EB","#FE0D8F"},
                            new String[]{"#222222", "#5C5C5C","#F500CA"},
                            new String[]{"#222222", "#DF20E6","#FFFFFF"})));


        }
        return colorList;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    public ColorPalette getPalette() {
        return palette;
    }

}
