/*
 * Plain value holder for one resource entry. The constructors fill progressively more of kind,
 * index, name, length and extra, and leave the rest at Java defaults.
 */
package app.cache.ui;

public class ResourceItem {

    public int index;

    public String name;

    public long length;

    public int kind;

    public Object extra;

    public ResourceItem() {
    }

    public ResourceItem(int kind) {
        this.kind = kind;
    }

    public ResourceItem(int kind, int index, String name, long length) {
        this.kind = kind;
        this.index = index;
        this.name = name;
        this.length = length;
    }

    public ResourceItem(int kind, int index, String name, long length, Object extra) {
        this.kind = kind;
        this.index = index;
        this.name = name;
        this.length = length;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
