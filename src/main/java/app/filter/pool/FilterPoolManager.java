/*
 * Keeps one process-wide pool of GPU filter instances, grouped under string keys, built and torn
 * down on a dedicated "FilterPool" handler thread. init starts that thread, queues creation of an
 * offscreen EGL context, hooks activity and memory callbacks, and queues doInit; because the
 * looper runs posts in order, the context is current before any filter is constructed. Users take
 * an instance with acquireFilter, which records a reference, and give it back with
 * removeReferenceChecked. Release, triggered by certain activities or memory pressure, is skipped
 * entirely while any reference is held, and a later init rebuilds the pool from scratch.
 */
package app.filter.pool;

import app.gl.GlResources;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;

import androidx.core.util.Consumer;
import app.editor.core.util.FilterState;
import app.filter.egl.EglCore;
import app.filter2.ShaderProgram;
import app.filter2.ShowFilter;
import app.filter2.ShrinkFilter;
import app.filter.face.FaceTextureProgram;
import app.editor.core.render.filter.basic.DestroyableFilter;
import app.beauty.face2.QuadFilter;
import app.beauty.face2.GlShaderProgram;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.TeethWhitener;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.EyeShapeFilter;
import app.gl.effect2.GlFilter;
import app.gpu.filter.face.FaceMaskProcessor;
import app.filter.stereo.StereoFilter;
import app.filter.bodyshape.BodyShaper;
import app.filter.bodyshape.BodyShapeRenderer;
import app.gpu.filter.TextureRegionFilter;
import app.filter.bodyshape.PoseInverseClipFilter;
import app.filter.bodyshape.TopBottomClipFilter;
import app.filter.bodyshape.RadianCropFilter;
import app.face.reshape.FaceReshapeFilter;
import filter.render.pass.AmbianceFilter;
import filter.render.pass.BrightnessFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;
import filter.render.pass.ShadowHighlightPass;
import filter.render.pass.ToneCurveFilter;
import filter.render.pass.VignetteFilter;
import filter.render.pass.WhiteBalanceFilter;
import app.editor.core.edit.drawer.BodyFilter;
import app.filter.round.BaseFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理全局滤镜对象
 */
public class FilterPoolManager {

    public static final String TAG = "f";
    /**
     * Matched on the exact activity class (by its name), so a subclass of these activities triggers
     * neither init nor release. Names rather than class literals keep the pool, which App.onCreate
     * starts, free of the screens it watches.
     */
    public final List<String> initActivities = Collections.singletonList("com.weltetec.xt.activity.XtMainActivity");
    public final List<String> releaseActivities = Arrays.asList("com.weltetec.xt.activity.video.VideoEditActivity",
            "com.weltetec.xt.activity.image.ImageEditActivity");

    /**
     * Pool keys are the simple names of the filter types that acquire from the pool
     * (acquireFilter(type, ...) looks up type.getSimpleName()): the camera passes
     * app.camera.drawer.BeautyFilter, FaceRetouchPass and ToneFilter, and BodyFilter.
     */
    public static final String KEY_BEAUTY = "BeautyFilter";
    public static final String KEY_FACE_RETOUCH = "FaceRetouchPass";
    public static final String KEY_TONE = "ToneFilter";

    /**
     * Null until init runs; its being non-null is what makes a second init return early, and
     * runOnPool drops work while it is null.
     */
    public Handler poolHandler;
    /**
     * Maps a key to the instances registered under it. It is a plain HashMap with no locking; the
     * posted init and release paths and the thread check in acquireFilter keep its use on the pool
     * thread.
     */
    public final Map<String, List<Object>> filterPool = new HashMap<>(20);
    /**
     * Maps a key to the user classes currently holding an instance from that key, one entry per
     * acquisition, so acquiring twice takes two removals to clear.
     */
    public final Map<String, List<Object>> referenceMap = new HashMap<>(20);

    public EglCore eglCore;
    public EGLSurface dummySurface;

    /**
     * Filled once by registerSupportedTypes; addFilter keeps only instances assignable to one of
     * these types.
     */
    public final List<Class<?>> supportedFilterTypes = new ArrayList<>(16);

    /**
     * Passed to the body-shape filters when they are built, so a new value reaches them only after
     * a release and rebuild.
     */
    public int filterLevel = 3;
    public int defaultLevel = 3;

    public static FilterPoolManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns null while the pool thread has not yet created the context, or when that creation
     * failed before eglCore was assigned.
     */
    public EGLContext getEglContext() {
        return eglCore != null ? eglCore.getContext() : null;
    }

    public void init(Application application) {
        if (poolHandler != null) {
            return;
        }
        // The three posts below run in this order on the pool thread, so the EGL context exists
        // before doInit builds filters.
        startPoolThread();
        postEglInit();
        registerCallbacks(application);
        postInit();
    }

    public void initAsync(final Consumer<Object> cb) {
        // If init was never called, runOnPool drops this and the callback is never invoked.
        runOnPool(() -> initWithCallback(cb));
    }

    private void initWithCallback(Consumer<Object> cb) {
        doInit();
        if (cb != null) {
            cb.accept(null);
        }
    }

    public void notifyOnPool(final Consumer<Object> cb) {
        // Runs after everything already queued on the pool thread, so a caller can wait here for a
        // pending init or release to finish.
        runOnPool(() -> cb.accept(null));
    }

    public final void doInit() {
        // After releaseFiltersSync clears the pool this check passes again and a fresh set of
        // instances is built.
        if (!filterPool.isEmpty()) {
            return;
        }
        // Set before registration, so it stays true even if a native link failure stops
        // registration part way.
        FilterState.filtersLoaded = true;
        // Must precede registration: with an empty type list, isSupportedFilter rejects every
        // instance and addFilter would store nothing.
        registerSupportedTypes();
        registerAllFilters();
    }

    private void initEglContext() {
        try {
            // A null first argument means the context shares with no other context.
            eglCore = new EglCore(null, 1);
            // A 2x2 offscreen surface lets the context be made current on this thread without any
            // window.
            dummySurface = eglCore.createOffscreenSurface(2, 2);
            eglCore.makeCurrent(dummySurface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerAllFilters() {
        // An UnsatisfiedLinkError stops the remaining groups; groups added before it stay in the
        // pool.
        try {
            registerTertiaryFilters();
            registerPrimaryFilters();
            registerSecondaryFilters();
            registerPostFilters();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public <T> T acquireFilter(Class<? extends BaseFilter> type, Class<?> userClass) {
        // Only callers already running on the pool thread, e.g. via postToPool, may acquire.
        if (Looper.myLooper() != poolHandler.getLooper()) {
            throw new RuntimeException("call on pool thread");
        }
        // The key is the simple name of type, so passing a BodyFilter class looks up the list
        // filled by registerSecondaryFilters.
        List<Object> filters = filterPool.get(type.getSimpleName());
        if (filters == null) {
            throw new IllegalArgumentException("?");
        }
        for (Object instance : filters) {
            // Requires the exact runtime class; a subclass of userClass does not match. The first
            // match wins, and the unchecked cast to T fails at the caller if T is wrong.
            if (instance.getClass().equals(userClass)) {
                addReference(type, userClass);
                return (T) instance;
            }
        }
        throw new IllegalArgumentException("?");
    }

    public void removeReferenceChecked(Class<? extends BaseFilter> type, Class<?> userClass) {
        // Same thread rule as acquireFilter, keeping referenceMap changes on the pool thread.
        if (Looper.myLooper() != poolHandler.getLooper()) {
            throw new RuntimeException("call on pool thread");
        }
        removeReference(type, userClass);
    }

    public void postToPool(Runnable runnable) {
        runOnPool(runnable);
    }

    /**
     * The same filter classes used here and in registerPostFilters get separate instances per key,
     * so beauty and tone users never share one object.
     */
    public final void registerPrimaryFilters() {
        String typeName = KEY_BEAUTY;
        addFilter(typeName, new ShowFilter());
        addFilter(typeName, new FaceTextureProgram());
        addFilter(typeName, new QuadFilter());
        addFilter(typeName, new FaceMaskManager());
        addFilter(typeName, new TeethWhitener());
        addFilter(typeName, new EyeBagFilter());
        addFilter(typeName, new FaceMaskFilter2());
        addFilter(typeName, new NasolabialFilter());
        addFilter(typeName, new LipsBrightenFilter());
        addFilter(typeName, new EyeShapeFilter(true));

        addFilter(typeName, new SaturationFilter());
        addFilter(typeName, new ExposureFilter());
        addFilter(typeName, new ContrastFilter());

        addFilter(typeName, new SkinSmoother());
        addFilter(typeName, new StereoFilter());

        addFilter(typeName, new FaceMaskProcessor());
        SkinRenderer2 skinFilter = new SkinRenderer2();
        // Configured once at registration; every user that acquires it from the pool receives it
        // in this mode.
        skinFilter.setRenderModeAndDetail(SkinRenderer2.SkinRenderMode.MODE_WB, 0);
        addFilter(typeName, skinFilter);
    }

    public final void registerSecondaryFilters() {
        String typeName = BodyFilter.class.getSimpleName();
        addFilter(typeName, new ShrinkFilter());
        addFilter(typeName, new TopBottomClipFilter());
        // filterLevel is read here, at construction time only.
        addFilter(typeName, new BodyShaper(filterLevel));
        addFilter(typeName, new TextureRegionFilter());
        addFilter(typeName, new RadianCropFilter());
        addFilter(typeName, new PoseInverseClipFilter());
        addFilter(typeName, new BodyShapeRenderer(filterLevel));
    }

    /**
     * Registered first by registerAllFilters, ahead of the beauty, body and tone groups.
     */
    public final void registerTertiaryFilters() {
        String typeName = KEY_FACE_RETOUCH;
        addFilter(typeName, new FaceReshapeFilter());
    }

    public final void registerPostFilters() {
        String typeName = KEY_TONE;

        addFilter(typeName, new ExposureFilter());
        addFilter(typeName, new ContrastFilter());
        addFilter(typeName, new ShadowHighlightPass());
        addFilter(typeName, new BrightnessFilter());
        addFilter(typeName, new SaturationFilter());
        addFilter(typeName, new DestroyableFilter());
        addFilter(typeName, new ToneCurveFilter());
        addFilter(typeName, new AmbianceFilter());
        addFilter(typeName, new WhiteBalanceFilter());
        addFilter(typeName, new VignetteFilter());
    }

    public final void registerCallbacks(Application containerContext) {
        // Runs once per process because init returns early on a second call.
        containerContext.registerActivityLifecycleCallbacks(activityCallbacks);
        containerContext.registerComponentCallbacks(memoryCallbacks);
    }

    public final void postInit() {
        runOnPool(this::doInit);
    }

    /**
     * Called after every add or remove of a reference; does nothing here and is open to
     * overriding.
     */
    public void onReferenceChanged() {
    }

    public final void addReference(Class<? extends BaseFilter> type, Class<?> userClass) {
        String typeName = type.getSimpleName();
        List<Object> refList = referenceMap.get(typeName);
        if (refList == null) {
            refList = new ArrayList<>();
            referenceMap.put(typeName, refList);
        }
        // Duplicates are kept, so each acquisition adds its own entry.
        refList.add(userClass);
        onReferenceChanged();
    }

    public final void removeReference(Class<? extends BaseFilter> type, Class<?> userClass) {
        String typeName = type.getSimpleName();
        List<Object> refList = referenceMap.get(typeName);
        if (refList == null) {
            return;
        }
        // Removes one matching entry; an unknown userClass leaves the list as is but the hook
        // below still fires.
        refList.remove(userClass);
        if (refList.isEmpty()) {
            // Dropping the empty list lets releaseFiltersSync see an empty map once all users have
            // given back their instances.
            referenceMap.remove(typeName);
        }
        onReferenceChanged();
    }

    public final void startPoolThread() {
        HandlerThread poolThread = new HandlerThread("FilterPool");
        poolThread.start();
        poolHandler = new Handler(poolThread.getLooper());
    }

    public final void postRelease() {
        runOnPool(this::releaseFiltersSync);
    }

    public final void postEglInit() {
        runOnPool(this::initEglContext);
    }


    /**
     * Reached through postRelease, so it runs on the pool thread where the EGL context was made
     * current.
     */
    public final void releaseFiltersSync() {
        // All-or-nothing: if, say, one beauty instance is still held ({"BeautyFilter": [X]}),
        // nothing is released under any key.
        if (!referenceMap.isEmpty()) {
            Log.e(TAG, "releaseFiltersSync: referenceMap is not empty");
            return;
        }
        FilterState.filtersLoaded = false;
        // Each instance is released before the map is cleared, so no GPU object is dropped without
        // its release call.
        for (List<Object> value : filterPool.values()) {
            for (Object item : value) {
                releaseFilter(item);
            }
        }
        filterPool.clear();
    }

    public final void releaseFilter(Object item) {
        // First matching branch wins: an instance of one of the three base types gets that base
        // release even if its class is also listed further down. Instances matching no branch are
        // skipped.
        if (item instanceof GlShaderProgram) {
            ((GlShaderProgram) item).release();
        } else if (item instanceof ShaderProgram) {
            ((ShaderProgram) item).release();
        } else if (item instanceof GlFilter) {
            ((GlFilter) item).destroy();
        } else if (item instanceof SkinRenderer2) {
            ((SkinRenderer2) item).release();
        } else if (item instanceof FaceMaskManager) {
            ((FaceMaskManager) item).release();
        } else if (item instanceof TeethWhitener) {
            ((TeethWhitener) item).releaseTextures();
        } else if (item instanceof EyeBagFilter) {
            ((EyeBagFilter) item).release();
        } else if (item instanceof FaceMaskFilter2) {
            ((FaceMaskFilter2) item).release();
        } else if (item instanceof LipsBrightenFilter) {
            ((LipsBrightenFilter) item).release();
        } else if (item instanceof StereoFilter) {
            ((StereoFilter) item).release();
        } else if (item instanceof SkinSmoother) {
            ((SkinSmoother) item).releaseSkinResources();
        } else if (item instanceof FaceReshapeFilter) {
            ((FaceReshapeFilter) item).release();
        } else if (item instanceof BodyShaper) {
            ((BodyShaper) item).release();
        } else if (item instanceof RadianCropFilter) {
            ((RadianCropFilter) item).release();
        } else if (item instanceof PoseInverseClipFilter) {
            ((PoseInverseClipFilter) item).release();
        } else if (item instanceof BodyShapeRenderer) {
            ((BodyShapeRenderer) item).release();
        } else if (item instanceof DestroyableFilter) {
            ((DestroyableFilter) item).destroy();
        } else if (item instanceof FaceMaskProcessor) {
            ((FaceMaskProcessor) item).release();
        }
    }

    public final boolean isSupportedFilter(Object instance) {
        for (Class<?> type : supportedFilterTypes) {
            // isAssignableFrom also accepts subclasses, so any subclass of a listed type, such as
            // one of GlFilter, passes.
            if (type.isAssignableFrom(instance.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把支持的滤镜注册到pool里面。
     * 在真正需要filter的时候，从pool里面拿出来用（有reference引用）。
     */
    public final void addFilter(String typeName, Object instance) {
        // Unsupported instances are dropped silently; a new filter needs an entry in
        // registerSupportedTypes and a branch in releaseFilter.
        if (!isSupportedFilter(instance)) {
            return;
        }
        List<Object> list = filterPool.get(typeName);
        if (list == null) {
            // Lists are created lazily, one per key on first insert.
            list = new ArrayList<>(10);
            filterPool.put(typeName, list);
        }
        list.add(instance);
    }

    public final void runOnPool(Runnable runnable) {
        // Before init the handler is null and the runnable is discarded without error.
        if (poolHandler != null) {
            poolHandler.post(runnable);
        }
    }

    public final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String name = activity.getClass().getName();
            // Opening the listed screen queues doInit, which does nothing if the pool is already
            // filled.
            if (initActivities.contains(name)) {
                postInit();
            } else if (releaseActivities.contains(name)) {
                // Release is only queued; it still does nothing while referenceMap holds entries.
                postRelease();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public final ComponentCallbacks2 memoryCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            // Matches RUNNING_CRITICAL and the background levels above it (MODERATE, COMPLETE and
            // BACKGROUND), but not UI_HIDDEN, which only means the UI went out of view.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                postRelease();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onLowMemory() {
            // Low-memory signals always queue a release, subject to the same reference check.
            postRelease();
        }
    };

    public final void registerSupportedTypes() {
        // Guards against appending the same types again when doInit runs after a release.
        if (!supportedFilterTypes.isEmpty()) {
            return;
        }
        supportedFilterTypes.add(GlShaderProgram.class);
        supportedFilterTypes.add(ShaderProgram.class);
        supportedFilterTypes.add(GlFilter.class);
        supportedFilterTypes.add(SkinRenderer2.class);
        supportedFilterTypes.add(FaceMaskManager.class);
        supportedFilterTypes.add(TeethWhitener.class);
        supportedFilterTypes.add(EyeBagFilter.class);
        supportedFilterTypes.add(FaceMaskFilter2.class);
        supportedFilterTypes.add(LipsBrightenFilter.class);
        supportedFilterTypes.add(SkinSmoother.class);
        supportedFilterTypes.add(StereoFilter.class);
        supportedFilterTypes.add(FaceMaskProcessor.class);
        supportedFilterTypes.add(FaceReshapeFilter.class);
        supportedFilterTypes.add(BodyShaper.class);
        supportedFilterTypes.add(RadianCropFilter.class);
        supportedFilterTypes.add(PoseInverseClipFilter.class);
        supportedFilterTypes.add(BodyShapeRenderer.class);

        supportedFilterTypes.add(ExposureFilter.class);
        supportedFilterTypes.add(ContrastFilter.class);
        supportedFilterTypes.add(ShadowHighlightPass.class);
        supportedFilterTypes.add(BrightnessFilter.class);
        supportedFilterTypes.add(SaturationFilter.class);
        supportedFilterTypes.add(DestroyableFilter.class);
        supportedFilterTypes.add(ToneCurveFilter.class);
        supportedFilterTypes.add(AmbianceFilter.class);
        supportedFilterTypes.add(WhiteBalanceFilter.class);
        supportedFilterTypes.add(VignetteFilter.class);


    }

    public static class InstanceHolder {
        /**
         * Built when the holder class is first initialized, which the JVM does once and
         * thread-safely on the first getInstance call.
         */
        public static FilterPoolManager instance = new FilterPoolManager();

        public static FilterPoolManager getInstance() {
            return instance;
        }
    }
}
