/*
 * Records when each filter, makeup, effect, sticker or template bean was last used, in a
 * ConcurrentHashMap keyed by recordKey and persisted as JSON. initUseRecords must run first: it
 * creates the directory, loads the file and starts a HandlerThread whose handler flushes every six
 * seconds. A flush writes only when lastChangeTime is newer than lastSaveTime. markUsed stamps a
 * key and forces an immediate flush, and lastUseTime reads a stamp, creating one for a resource
 * not seen before.
 */
package app.billing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;

import app.config.ConfigManager;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceUseManager {
    /**
     * This is the resource_use directory under ConfigManager.configDir, and
     * resource_use_config.json is stored inside it.
     */
    public static final File flushUseRecords = new File(ConfigManager.configDir, "resource_use");

    public static HandlerThread useThread;

    public static void flush() {
        ResourceUseManager.saveUseRecords();
    }

    public static class UseRecordHandler extends Handler {
        public UseRecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each write message flushes and then re-posts itself after WRITE_CONFIG_DELAY_TIME,
            // 6000 ms, so a single message keeps the periodic save loop alive on the handler
            // thread.
            if (msg.what == UseRecordHandler.MSG_WRITE_CONFIG) {
                flush();
                sendMessageDelayed(Message.obtain(this, UseRecordHandler.MSG_WRITE_CONFIG), UseRecordHandler.WRITE_CONFIG_DELAY_TIME);
            }
        }

        private static final int MSG_WRITE_CONFIG = 0x11;
        private static final long WRITE_CONFIG_DELAY_TIME = 1000 * 6;
    }

    public static UseRecordHandler useHandler;
    /**
     * These two times let saveUseRecords skip the write when nothing changed since the last save.
     */
    public static volatile long lastChangeTime = 0;
    public static volatile long lastSaveTime = 0;

    /**
     * Each key joins the bean class with its identifying field. Stickers also include their type,
     * so same-named stickers of different types stay separate. Any other object throws
     * IllegalStateException.
     */
    public static String recordKey(Object o) {
        if (o instanceof MakeupBean) {
            return "MakeupBean_" + ((MakeupBean) o).resource;
        } else if (o instanceof FilterBean) {
            return "FilterBean_" + ((FilterBean) o).name;
        } else if (o instanceof EffectBean) {
            return "EffectBean_" + ((EffectBean) o).id;
        } else if (o instanceof StickerBean) {
            StickerBean bean = (StickerBean) o;
            return "StickerBean_" + bean.type + "_" + bean.name;
        } else if (o instanceof TemplateBean) {
            return "TemplateBean_" + ((TemplateBean) o).templateId;
        } else {
            throw new IllegalStateException("why ??");
        }
    }

    public static ConcurrentHashMap<String, Long> useTimestamps;

    public static void ensureUseDir() {
        if (!flushUseRecords.exists()) {
            flushUseRecords.mkdirs();
        }
    }

    public static void initUseRecords() {
        ensureUseDir();
        loadUseRecords();
        startUseThread();
    }

    /**
     * Any earlier thread is quit before a new one starts, and the first flush runs 5000 ms after
     * start.
     */
    public static void startUseThread() {
        if (useThread != null) {
            useThread.quit();
        }
        useThread = new HandlerThread("ResourceUseManagerThread");
        useThread.start();
        useHandler = new UseRecordHandler(useThread.getLooper());
        useHandler.sendMessageDelayed(Message.obtain(useHandler, UseRecordHandler.MSG_WRITE_CONFIG), 5000L);
    }

    /**
     * Loads only once, because once the map exists later calls return at once. A missing, empty or
     * unparsable file yields an empty map. Both times are set to now with the save time last, so
     * no write happens until a change.
     */
    public static void loadUseRecords() {
        if (useTimestamps != null) {
            return;
        }
        File file = new File(flushUseRecords, "resource_use_config.json");
        String content = null;
        if (file.exists()) {
            content = FileUtils.readText(file.getPath());
        }
        if (!TextUtils.isEmpty(content)) {
            try {
                if (!TextUtils.isEmpty(content)) {
                    Map<String, Long> data = JsonUtils.fromJson(content, new TypeReference<Map<String, Long>>() {
                    });
                    useTimestamps = new ConcurrentHashMap<>(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                useTimestamps = new ConcurrentHashMap<>();
            }
        } else {
            useTimestamps = new ConcurrentHashMap<>();
        }
        lastChangeTime = System.currentTimeMillis();
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Synchronized so the periodic flush and direct calls never write the file at the same time.
     * It writes a copy of the map.
     */
    public static synchronized void saveUseRecords() {
        if (useTimestamps == null || useTimestamps.isEmpty()) {
            return;
        }
        if (lastChangeTime <= lastSaveTime) {
            return;
        }
        File file = new File(flushUseRecords, "resource_use_config.json");
        if (!file.exists()) {
            try {
                FileUtils.createFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileUtils.writeText(JsonUtils.toJson(new ConcurrentHashMap<>(useTimestamps)), file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * useHandler is used without a null check, so initUseRecords must already have run. Removing
     * pending write messages before sending a new one flushes right away and restarts a single
     * 6-second cycle instead of stacking loops.
     */
    public static void markUsed(Object o) {
        loadUseRecords();
        lastChangeTime = System.currentTimeMillis();
        String key = recordKey(o);
        useTimestamps.put(key, System.currentTimeMillis());
        useHandler.removeMessages(UseRecordHandler.MSG_WRITE_CONFIG);
        useHandler.sendMessage(Message.obtain(useHandler, UseRecordHandler.MSG_WRITE_CONFIG));
    }

    /**
     * A resource with no stamp is recorded as used now and that time is returned, so a first query
     * also triggers a save.
     */
    public static long lastUseTime(Object o) {
        loadUseRecords();
        String key = recordKey(o);
        Long timestamp = useTimestamps.get(key);
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
            markUsed(o);
        }
        return timestamp;
    }
}
