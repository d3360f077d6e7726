/*
 * Creates views from layout resource ids through generated ViewFactory classes found by name at
 * run time, falling back to the platform LayoutInflater. createView resolves and caches one
 * factory per id, and inflateWithInflater adds the view to a root using position, width and margin
 * values the view carries as tags. When no generated class exists, DefaultViewFactory returns null
 * and the XML layout is inflated instead.
 */
package ui.inflate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {
    /**
     * Static cache shared by all callers; failed lookups are cached too, as DefaultViewFactory, so
     * reflection runs once per id.
     */
    public static final SparseArray<ViewFactory> factories = new SparseArray<>();

    public static View createView(Context context, int resId) {
        ViewFactory viewFactory = factories.get(resId);
        if (viewFactory == null) {
            try {
                int pi = packageId(resId);
                String resourceName = context.getResources().getResourceName(resId);
                // Name is a fixed prefix, the package id, an underscore and the resource entry
                // name: "app:layout/activity_main" in package 127 gives the prefix followed by
                // "127_activity_main".
                String name = "com.danchun.we.x2c.X2C" + pi + "_" + resourceName.substring(resourceName.lastIndexOf("/") + 1);
                Class<?> factoryClass = context.getClassLoader().loadClass(name);
                viewFactory = (ViewFactory) factoryClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (viewFactory == null) {
                viewFactory = new DefaultViewFactory();
            }
            factories.put(resId, viewFactory);
        }
        return viewFactory.createView(context);
    }

    public static View inflate(Context context, int resId, ViewGroup root) {
        return inflateWithAttach(context, resId, root, root != null);
    }

    public static View inflateWithAttach(Context context, int resId, ViewGroup root, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflateWithInflater(inflater, resId, root, attachToRoot);
    }

    /**
     * Tags are read before the attach check but used only when attaching; otherwise the view is
     * returned with whatever layout params it already has.
     */
    public static View inflateWithInflater(LayoutInflater inflater, int resId, ViewGroup root, boolean attachToRoot) {
        View view = createView(inflater.getContext(), resId);
        if (view != null) {
            Object tempAttachIndex = view.getTag(R.id.tag_attach_index);
            Object tempAttachWidth = view.getTag(R.id.tag_attach_width);
            Object tempLayoutMarginStart = view.getTag(R.id.tag_layout_margin_start);
            Object tempLayoutMarginEnd = view.getTag(R.id.tag_layout_margin_end);
            Object tempLayoutMarginTop = view.getTag(R.id.tag_layout_margin_top);
            Object tempLayoutMarginBottom = view.getTag(R.id.tag_layout_margin_bottom);
            if (root != null && attachToRoot) {
                // Index and width apply only as a pair; addView supplies layout params if the view
                // had none, so width can be set afterwards.
                if (tempAttachIndex instanceof Integer && tempAttachWidth instanceof Integer) {
                    root.addView(view, (Integer) tempAttachIndex);
                    view.getLayoutParams().width = (Integer) tempAttachWidth;
                } else {
                    root.addView(view);
                }
                // Margins are set after addView because the params may be ones the root just
                // created.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    if (tempLayoutMarginStart instanceof Integer) {
                        marginLayoutParams.setMarginStart((Integer) tempLayoutMarginStart);
                    }
                    if (tempLayoutMarginEnd instanceof Integer) {
                        marginLayoutParams.setMarginEnd((Integer) tempLayoutMarginEnd);
                    }
                    if (tempLayoutMarginTop instanceof Integer) {
                        marginLayoutParams.topMargin = (Integer) tempLayoutMarginTop;
                    }
                    if (tempLayoutMarginBottom instanceof Integer) {
                        marginLayoutParams.bottomMargin = (Integer) tempLayoutMarginBottom;
                    }
                }
            }
            return view;
        }
        return inflater.inflate(resId, root, attachToRoot);
    }

    public static void setActivityLayout(Activity activity, int layoutResId) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null");
        }
        // From API 29 on, the XML layout is always used and generated factories are skipped.
        if (Build.VERSION.SDK_INT >= 29) {
            activity.setContentView(layoutResId);
        } else {
            View view = createView(activity, layoutResId);
            if (view != null) {
                activity.setContentView(view);
            } else {
                activity.setContentView(layoutResId);
            }
        }
    }

    // The top byte of a resource id is its package id
    public static int packageId(int resId) {
        // The arithmetic shift keeps the sign: 0x7F010001 gives 127, while an id with the top bit
        // set gives a negative value.
        return (resId >> 24);
    }

    public static class DefaultViewFactory implements ViewFactory {

        @Override
        public View createView(Context context) {
            return null;
        }

    }

}
