/*
 * Turns effect layers into overlay-video and sticker tracks, clips them to a three-second window
 * starting at the current time, and merges them into track lists that persist across updates. An
 * update (updateFromSegments or updateFromLayers) runs in this order: build tracks into items,
 * clip them, possibly notify, then refreshVideoTracks (resetPlayingFlags, mergeVideos,
 * seekVideos), then commitAndApply (mergeStickers, notifyStickers). items is scratch state that
 * both build methods clear, while videoItems, stickerItems and sources carry over between updates.
 * sources holds one decoder per video path, and its frame callbacks reach the listener through
 * sourceListener.
 */
package app.effect.pipeline;

import android.opengl.EGLContext;
import android.text.TextUtils;

import com.weltetec.xt.bean.MantleInfoBean;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.bean.EffectVideo;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EffectEditInfo;

import app.config.EffectConfigUtils;
import app.sticker.track.MantleTrack;
import app.sticker.track.OverlayTrack;
import app.sticker.track.StickerTrack;
import app.video.render.VideoFrameDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 特效时间轴管理器：统一管理所有的视频和贴纸轨道，并完成解码与处理逻辑。
 */
public class EffectTimeline {

    /**
     * Called from sourceListener when a decoder delivers a frame, from notifyIfEmpty, and from
     * notifyStickers when hasSegment is true.
     */
    public interface OnChangeListener {
        void onChanged();
    }

    /**
     * Tracks that survived the last mergeVideos; claimItem reuses them on the next update, and
     * mergeVideos replaces the whole list.
     */
    public List<OverlayTrack> videoItems = new ArrayList<>(); // 视频源列表
    public List<StickerTrack> stickerItems = new ArrayList<>(); // 贴纸列表
    /**
     * Scratch tracks from the current build; clipSegments fills their beans and then keeps only
     * tracks that have visible time.
     */
    public List<MantleTrack> items = new ArrayList<>(); // 所有轨道项列表
    /**
     * Keyed by video path; every OverlayTrack for the same path reuses this one decoder, and
     * mergeVideos stops and removes decoders whose path no longer appears.
     */
    public Map<String, VideoFrameDecoder> sources = new HashMap<>(); // 视频解码器映射
    public EGLContext eglContext; // OpenGL 上下文
    public EffectManager.EffectMode mode; // 特效模式
    public OnChangeListener listener; // 监听器

    // 解码监听器
    public final VideoFrameDecoder.FrameListener sourceListener = new VideoFrameDecoder.FrameListener() {
        // Reads listener at callback time, so a listener set after decoders were created still
        // receives their frames.
        @Override
        public void onFrame() {
            // 收到解码帧回调
            if (listener != null) listener.onChanged();
        }
    };

    /**
     * The context is handed to every VideoFrameDecoder that obtainVideoItem creates.
     */
    public EffectTimeline(EGLContext eglContext, EffectManager.EffectMode mode) {
        this.eglContext = eglContext;
        this.mode = mode;
    }

    // 设置监听器
    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    // 从编辑片段构建轨道
    public final void buildFromSegments(List<EditSegment<EffectEditInfo>> segments) {
        // Only the scratch list is reset; tracks already in videoItems and stickerItems stay until
        // the merge step.
        items.clear();
        // The segment index becomes each track's layer, so clipSegments can group the tracks that
        // came from one segment.
        for (int i = 0; i < segments.size(); i++) {
            EditSegment<EffectEditInfo> segment = segments.get(i);
            if (segment != null && segment.editInfo != null) {
                List<EffectLayer> layers = segment.editInfo.getEffectLayers();
                if (layers != null) {
                    for (EffectLayer layer : layers) {
                        if (layer instanceof EffectVideo) {
                            OverlayTrack overlayTrack = new OverlayTrack(i, ((EffectVideo) layer).videoName);
                            items.add(overlayTrack);
                            // The track spans the whole segment for now; clipSegments later cuts
                            // it to the visible window.
                            overlayTrack.setRange(segment.startTime, segment.endTime);
                        } else if (layer instanceof EffectSticker) {
                            StickerTrack stickerTrack = new StickerTrack(i, ((EffectSticker) layer).resDir);
                            stickerTrack.sticker = (EffectSticker) layer;
                            items.add(stickerTrack);
                            stickerTrack.setRange(segment.startTime, segment.endTime);
                        }
                    }
                }
            }
        }
    }

    // 基于指定图层构建轨道
    public final void buildFromLayers(List<EffectLayer> layers, long start) {
        items.clear();
        // end is twice start unless doubling fails to grow it: start 5,000,000 gives 10,000,000,
        // while start 0, a negative start or a doubling that overflows gives Long.MAX_VALUE.
        long end = 2 * start > start ? 2 * start : Long.MAX_VALUE;
        for (EffectLayer layer : layers) {
            if (layer instanceof EffectVideo) {
                // Every layer shares layer 0 here, so clipSegments treats them as one group.
                OverlayTrack overlayTrack = new OverlayTrack(0, ((EffectVideo) layer).videoName);
                items.add(overlayTrack);
                overlayTrack.setRange(start, end);
            } else if (layer instanceof EffectSticker) {
                StickerTrack stickerTrack = new StickerTrack(0, ((EffectSticker) layer).resDir);
                stickerTrack.sticker = (EffectSticker) layer;
                items.add(stickerTrack);
                stickerTrack.setRange(start, end);
            }
        }
    }

    // 合并构建最终的贴纸轨道
    public final void mergeStickers() {
        // One merged track per key: the first scratch track with beans for a key wins, and later
        // ones with that key are skipped through the added set.
        List<StickerTrack> merge = new ArrayList<>();
        Set<String> added = new HashSet<>(); // 记录已添加的贴纸，防止重复
        for (MantleTrack item : items) {
            if (item instanceof StickerTrack && ((StickerTrack) item).beans.size() > 0 && !added.contains(((StickerTrack) item).key)) {
                StickerTrack sTrack = null;
                // 查找是否有相同覆盖项的贴纸轨道
                for (StickerTrack old : stickerItems) {
                    // There is no break, so if stickerItems holds the key twice, the last match is
                    // reused; reusing keeps whatever frames that track already loaded.
                    if (old.key.equals(((StickerTrack) item).key)) sTrack = old;
                }
                if (sTrack == null) {
                    // A new track takes the scratch track's layer and key; its beans are then
                    // copied in.
                    sTrack = new StickerTrack(item.layer, ((StickerTrack) item).key);
                }
                sTrack.copyBeans(item.beans);
                sTrack.sticker = ((StickerTrack) item).sticker;
                merge.add(sTrack);
                added.add(((StickerTrack) item).key);
            }
        }

        // 同步更新贴纸轨道列表
        Map<StickerTrack, String> anti = new HashMap<>();
        for (StickerTrack item : merge) {
            anti.put(item, item.key);
        }
        // The set of keys that survive this merge; any older track whose key is not in it is
        // released below.
        Set<String> newMerge = new HashSet<>(anti.values());
        for (StickerTrack old : stickerItems) {
            if (!newMerge.contains(old.key)) {
                // Release happens before the list is cleared, and a reused track is never released
                // because its key is in newMerge.
                old.release();
            }
        }
        stickerItems.clear();
        stickerItems.addAll(merge);
    }

    // 合并构建最终的视频轨道
    public void mergeVideos() {
        // claimItem marks a reused track as ready, so two scratch items with the same path claim
        // two different old tracks; this depends on resetPlayingFlags having cleared the flags
        // first.
        List<OverlayTrack> merge = new ArrayList<>();
        for (MantleTrack item : items) {
            if (item instanceof OverlayTrack && item.beans.size() > 0) {
                OverlayTrack overlayTrack = claimItem(videoItems, ((OverlayTrack) item).getPath());
                // A claimed track is discarded if it has no size or no decoder behind it, and a
                // fresh one is obtained, which also registers the path in sources.
                if (overlayTrack == null || overlayTrack.size == null || overlayTrack.size.decoder == null) {
                    overlayTrack = obtainVideoItem(((OverlayTrack) item).getPath());
                }
                overlayTrack.setRange(item.startTime, item.endTime);
                overlayTrack.copyBeans(item.beans);
                merge.add(overlayTrack);
            }
        }

        // Whatever paths remain after removing those used by merged tracks are decoders that are
        // no longer needed, so they are stopped and dropped.
        Set<String> oldPaths = new HashSet<>(sources.keySet());
        for (OverlayTrack overlayTrack : merge) {
            oldPaths.remove(overlayTrack.getPath());
        }
        // 清理无用的视频资源
        for (String oldPath : oldPaths) {
            releaseSource(sources.get(oldPath));
            sources.remove(oldPath);
        }

        videoItems.clear();
        videoItems.addAll(merge);
    }

    // 轨道列表为空时通知
    public final void notifyIfEmpty(boolean notify) {
        // Fires only when clipping left no tracks and the caller asks for it, so the view can
        // redraw once with nothing on it.
        if (items.isEmpty() && notify) {
            if (sourceListener != null) sourceListener.onFrame();
        }
    }

    // 是否有贴纸
    public final boolean hasStickers(boolean hasSegment) {
        // With hasSegment false this always returns false; otherwise it reports whether any
        // scratch track is a sticker.
        for (MantleTrack item : items) {
            if (hasSegment && item instanceof StickerTrack) {
                return true;
            }
        }
        return false;
    }

    // 是否有视频轨道
    public final boolean hasVideos(boolean hasSegment) {
        for (MantleTrack item : items) {
            if (hasSegment && item instanceof OverlayTrack) {
                return true;
            }
        }
        return false;
    }

    // 获取或创建视频轨道
    public final OverlayTrack obtainVideoItem(String path) {
        // Always returns a new OverlayTrack, but it shares the existing decoder when the path is
        // already in sources; otherwise it creates a decoder on the material path and registers
        // sourceListener on it.
        if (sources.containsKey(path)) {
            return new OverlayTrack(sources.get(path), path);
        } else {
            VideoFrameDecoder decoder = new VideoFrameDecoder(eglContext, EffectConfigUtils.getMaterialPath(path));
            decoder.setFrameListener(sourceListener);
            sources.put(path, decoder);
            return new OverlayTrack(decoder, path);
        }
    }

    // 将每个轨道裁剪到 [start, start + 3s]，并去除与已占用时间段的重叠
    public final void clipSegments(long start) {
        // The window is start plus 3,000,000 time units; both the window and each track's own
        // range bound the candidate piece.
        long end = start + 3000000L;
        // Time already taken by earlier tracks; earlier entries in items get priority over later
        // ones.
        List<MantleInfoBean> beans = new ArrayList<>();
        for (MantleTrack item : items) {
            MantleInfoBean newBean = new MantleInfoBean();
            newBean.setStartTime(Math.max(item.startTime, start));
            newBean.setEndTime(Math.min(item.endTime, end));
            List<MantleInfoBean> ranges = new ArrayList<>();
            ranges.add(newBean);
            // For example, if track A has [0, 2,000,000] and track B has [1,000,000, 3,000,000], A
            // keeps its range and B is cut to [2,000,000, 3,000,000].
            for (MantleInfoBean next : beans) {
                ranges = subtractRange(ranges, next.getStartTime(), next.getEndTime());
            }
            for (MantleInfoBean beanT : ranges) {
                // Drops empty or inverted pieces, such as when a track ends before the window
                // starts.
                if (beanT.getEndTime() > beanT.getStartTime()) {
                    beans.add(beanT);
                    item.beans.add(beanT);
                }
            }
        }

        List<MantleTrack> newTracks = new ArrayList<>();
        Map<Integer, List<MantleInfoBean>> beansMap = new HashMap<>();
        // A track that got no time is kept only if an earlier track with the same layer, other
        // than -1, did; it then copies that layer's pieces so layers from one segment show
        // together.
        for (MantleTrack item : items) {
            if (!item.beans.isEmpty()) {
                newTracks.add(item);
                beansMap.put(item.layer, item.beans);
            } else if (beansMap.containsKey(item.layer) && item.layer != -1) {
                item.copyBeans(beansMap.get(item.layer));
                newTracks.add(item);
            }
        }
        items.clear();
        items.addAll(newTracks);
    }

    public StickerTrack findSticker(String key) {
        for (StickerTrack item : stickerItems) {
            // Tracks with an empty key never match.
            if (!TextUtils.isEmpty(item.key) && item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    public EffectManager.EffectMode getMode() {
        return mode;
    }

    // 从每个时间段中减去 [start, end]
    public final List<MantleInfoBean> subtractRange(List<MantleInfoBean> existing, long start, long end) {
        // Returns the parts of each range outside [start, end]. For example, [0,10] minus [3,5]
        // gives [0,3] and [5,10], [4,8] gives [5,8], [1,4] gives [1,3], and [1,2] is kept whole.
        List<MantleInfoBean> cropped = new ArrayList<>();
        for (MantleInfoBean adjust : existing) {
            // A range that lies entirely inside [start, end] disappears.
            if (adjust.getStartTime() >= start && adjust.getEndTime() <= end) {
                continue;
            }
            if (adjust.getStartTime() < start && adjust.getEndTime() > end) {
                MantleInfoBean head = new MantleInfoBean();
                head.setStartTime(adjust.getStartTime());
                head.setEndTime(start);
                MantleInfoBean tail = new MantleInfoBean();
                tail.setStartTime(end);
                tail.setEndTime(adjust.getEndTime());
                cropped.add(head);
                cropped.add(tail);
            }
            if (adjust.getStartTime() > start && adjust.getStartTime() < end) {
                MantleInfoBean tail = new MantleInfoBean();
                tail.setStartTime(end);
                tail.setEndTime(adjust.getEndTime());
                cropped.add(tail);
            }
            if (adjust.getEndTime() > start && adjust.getEndTime() < end) {
                MantleInfoBean head = new MantleInfoBean();
                head.setStartTime(adjust.getStartTime());
                head.setEndTime(start);
                cropped.add(head);
            }
            if (adjust.getStartTime() < start && adjust.getEndTime() == end) {
                MantleInfoBean head = new MantleInfoBean();
                head.setStartTime(adjust.getStartTime());
                head.setEndTime(start);
                cropped.add(head);
            }
            if (adjust.getStartTime() == start && adjust.getEndTime() > end) {
                MantleInfoBean tail = new MantleInfoBean();
                tail.setStartTime(end);
                tail.setEndTime(adjust.getEndTime());
                cropped.add(tail);
            }
            if (adjust.getStartTime() < start && adjust.getEndTime() <= start) {
                MantleInfoBean whole = new MantleInfoBean();
                whole.setStartTime(adjust.getStartTime());
                whole.setEndTime(adjust.getEndTime());
                cropped.add(whole);
            }
            if (adjust.getStartTime() >= end) {
                MantleInfoBean whole = new MantleInfoBean();
                whole.setStartTime(adjust.getStartTime());
                whole.setEndTime(adjust.getEndTime());
                cropped.add(whole);
            }
        }
        return cropped;
    }

    public OverlayTrack findVideoItem(EffectVideo response) {
        if (response == null) return null;
        // Matches the layer's videoName against track paths and returns the first hit.
        return findItemByName(videoItems, response.videoName);
    }

    public OverlayTrack findItemByName(List<OverlayTrack> collect, String name) {
        for (OverlayTrack track : collect) {
            if (name.equals(track.getPath())) {
                return track;
            }
        }
        return null;
    }

    /**
     * Takes the first track with this path that is not yet marked ready and marks it, so each
     * track is claimed at most once until resetPlayingFlags runs.
     */
    public OverlayTrack claimItem(List<OverlayTrack> collect, String name) {
        for (OverlayTrack track : collect) {
            if (name.equals(track.getPath()) && !track.ready) {
                track.ready = true;
                return track;
            }
        }
        return null;
    }

    /**
     * Only video layers are handled; each one requests the frame at its frameTime through
     * applyVideoFrame.
     */
    public void applyEffectInfo(RoundEffectInfo roundEffectInfo) {
        if (roundEffectInfo != null && roundEffectInfo.effectInfo.getEffectLayers() != null) {
            for (EffectLayer layer : roundEffectInfo.effectInfo.getEffectLayers()) {
                if (layer instanceof EffectVideo) {
                    applyVideoFrame((EffectVideo) layer);
                }
            }
        }
    }

    public void updateFromLayers(List<EffectLayer> effectLayers, long videoDuration, long global) {
        if (effectLayers == null) return;
        // global is scaled by 1000, and the video duration gets the same scale before it becomes
        // the build start, so tracks span [d, 2d].
        global *= 1000L;

        buildFromLayers(effectLayers, videoDuration * 1000L);
        clipSegments(global);
        notifyIfEmpty(false);
        // Every flag here is false, so no video is marked as playing, hasSource is false,
        // notifyIfEmpty never fires, and notifyStickers does not call the listener.
        refreshVideoTracks(global, hasVideos(false), hasVideos(false));
        commitAndApply(global, hasStickers(false));
    }

    // 外部入口：根据编辑片段更新整个时间轴
    public void updateFromSegments(List<EditSegment<EffectEditInfo>> segments, long global, boolean hasMiedia, boolean hasSource) {
        // Videos are merged and sought before stickers are merged; hasMiedia picks whether the
        // nearest video is flagged as playing, and either flag allows notifications.
        buildFromSegments(segments);
        clipSegments(global);
        notifyIfEmpty(hasMiedia || hasSource);
        refreshVideoTracks(global, hasVideos(hasMiedia), hasVideos(hasSource));
        commitAndApply(global, hasStickers(hasMiedia || hasSource));
    }

    // 图片模式下加载贴纸的最佳帧
    public void updateBestFrame(EffectSticker sticker) {
        // Acts only in IMAGE mode with a non-negative bestFrame; it reuses the sticker track keyed
        // by resDir or adds a new layer-0 one.
        if (sticker.bestFrame >= 0 && mode == EffectManager.EffectMode.IMAGE) {
            StickerTrack track = findSticker(sticker.resDir);
            if (track == null) {
                track = new StickerTrack(0, sticker.resDir);
                stickerItems.add(track);
            }
            track.sticker = sticker;
            track.loadFrame(sticker.bestFrame);
        }
    }

    public final void commitAndApply(long global, boolean hasSource) {
        mergeStickers();
        notifyStickers(global, hasSource);
    }

    public void applyVideoFrame(EffectVideo response) {
        OverlayTrack overlayTrack = findItemByName(videoItems, response.videoName);
        // When no current track has this name, all decoders are stopped and videoItems is reduced
        // to one fresh track for this video.
        if (overlayTrack == null) {
            releaseAllSources();
            videoItems.clear();
            overlayTrack = obtainVideoItem(response.videoName);
            videoItems.add(overlayTrack);
        }
        // frameTime is multiplied by 1,000,000 as a float and truncated to long before the
        // request.
        overlayTrack.size.requestFrame((long) (response.frameTime * 1000000f), mode, true, false);
    }

    public final void refreshVideoTracks(long global, boolean hasMiedia, boolean hasSource) {
        // Flags must be cleared first so claimItem can hand last round's tracks back to
        // mergeVideos.
        resetPlayingFlags();
        mergeVideos();
        seekVideos(global, hasMiedia, hasSource);
    }

    // 彻底清空资源
    public void clearAll() {
        if (videoItems != null) {
            videoItems.clear();
        }
        items.clear();

        for (StickerTrack stickerTrack : stickerItems) {
            stickerTrack.release();
        }
        stickerItems.clear();

        // Track objects in videoItems are only dropped from the list; their decoders are stopped
        // here through sources.
        releaseAllSources();
    }

    public void releaseAllSources() {
        for (VideoFrameDecoder source : sources.values()) {
            releaseSource(source);
        }
        sources.clear();
    }

    // 释放指定解码器资源
    public void releaseSource(VideoFrameDecoder source) {
        // A null is tolerated because the caller may pass sources.get for a missing key.
        if (source != null) {
            source.stop();
        }
    }

    public final void notifyStickers(long global, boolean hasSegment) {
        for (StickerTrack item : stickerItems) {
            // Each sticker track renders its frame for the current time before the listener is
            // told.
            item.updateFrame(global, hasSegment);
        }
        if (listener != null && hasSegment) listener.onChanged();
    }

    // 跳转到指定视频时间
    public final void seekVideos(long global, boolean hasVideo, boolean hasSource) {
        // For each path, this keeps the track whose first piece starts closest to global and
        // records that start.
        Map<String, Long> time = new HashMap<>();
        Map<String, OverlayTrack> vItem = new HashMap<>();
        for (OverlayTrack item : videoItems) {
            if (item.beans.isEmpty() || item.size == null) continue;
            long curTime = item.beans.get(0).getStartTime();
            if (!time.containsKey(item.getPath())) {
                time.put(item.getPath(), curTime);
                vItem.put(item.getPath(), item);
            } else {
                long old = time.get(item.getPath());
                if (Math.abs(curTime - global) < Math.abs(old - global)) {
                    time.put(item.getPath(), curTime);
                    vItem.put(item.getPath(), item);
                }
            }
        }

        String path = null;
        // Picks the path with the smallest value of start minus global below 3,000,000. For
        // example, with global 1,000,000, starts of 1,500,000 and 2,000,000 give offsets of
        // 500,000 and 1,000,000, so the first path wins; a track that has already started has a
        // negative offset and wins over both.
        long offset = 3000000L;
        for (String key : time.keySet()) {
            long off = time.get(key) - global;
            if (off < offset) {
                offset = off;
                path = key;
            }
        }

        for (String key : time.keySet()) {
            if (sources.containsKey(key) && vItem.containsKey(key)) {
                // The seek target is local to the track (piece start minus track start), and only
                // the chosen path, when hasVideo is true, is flagged as playing.
                sources.get(key).requestFrame(time.get(key) - vItem.get(key).startTime, mode,
                        !TextUtils.isEmpty(path) && path.equals(key) && hasVideo, hasSource);
            }
        }
    }

    /**
     * Clears the claim marks that claimItem sets, which is why refreshVideoTracks calls this
     * before mergeVideos.
     */
    public void resetPlayingFlags() {
        for (OverlayTrack item : videoItems) {
            item.ready = false;
        }
    }

}
