/*
 * Keeps every edit segment of the current editing session in one shared pool, with one list per
 * edit kind, and answers questions about them by id, by target and by playback time. Callers add
 * segments, delete or look them up by id, replace whole lists with the recover methods, and ask
 * which segments or edit infos cover a time or start next for a target. Each kind-specific public
 * method is a thin wrapper that passes its own field to a shared private generic helper, so
 * changing a helper changes that rule for every kind at once. All helpers and most wrappers
 * synchronize on the single instance, so a helper runs under the lock its wrapper already holds.
 * Several queries treat a list's order, set by add or recover calls, as oldest-to-newest and
 * prefer the newest match.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Public methods come in families with one member per edit kind, and each member only passes its
 * own list to a helper. A few families, such as the empty checks, getAll, getContainTime and has
 * methods, cover only some kinds, so check before assuming a method exists for a kind.
 */
public class SegmentPool {

    /**
     * These fields are the pool's only state. The references never change, so clear and recover
     * empty and refill the lists in place, and any list handed out by a getter stays attached to
     * the pool. Order within each list matters: backward scans and last-match lookups treat later
     * entries as newer.
     */
    private final List<EditSegment<FaceEditInfo>> faceEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BeautyEditInfo>> beautyEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SlimEditInfo>> slimEditSegmentList = new LinkedList<>();
    private final List<EditSegment<StretchEditInfo>> stretchEditSegmentList = new LinkedList<>();
    private final List<EditSegment<LegsSlimEditInfo>> legsSlimEditSegmentList = new LinkedList<>();
    private final List<EditSegment<ShrinkEditInfo>> shrinkEditSegmentList = new LinkedList<>();
    private final List<EditSegment<StereoEditInfo>> stereoEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BoobsEditInfo>> boobsEditSegmentList = new LinkedList<>();
    private final List<EditSegment<ButtsEditInfo>> buttsEditSegmentList = new LinkedList<>();
    private final List<EditSegment<NecksEditInfo>> necksEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BellyEditInfo>> bellyEditSegmentList = new LinkedList<>();
    private final List<EditSegment<EffectEditInfo>> effectEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SkinToneEditInfo>> skinToneEditSegmentList = new LinkedList<>();
    private final List<EditSegment<FreeStretchEditInfo>> freeStretchEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SlimFaceInfo>> slimFaceEditSegmentList = new LinkedList<>();
    private final List<EditSegment<FilterEditInfo>> filterEditSegmentList = new LinkedList<>();
    private final List<EditSegment<ToneEditInfo>> toneEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SmoothBodyEditInfo>> smoothBodyEditSegmentList = new LinkedList<>();
    private final List<EditSegment<CosmeticEditInfo>> cosmeticEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BodyAllEditInfo>> bodyAllEditSegmentList = new LinkedList<>();
    private final List<EditSegment<FaceMagicEditInfo>> faceMagicEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BodyMagicInfo>> bodyMagicEditSegmentList = new LinkedList<>();
    private final List<EditSegment<CurveToneEditInfo>> curveToneEditSegmentList = new LinkedList<>();
    private final List<EditSegment<HSLEditInfo>> hslEditSegmentList = new LinkedList<>();
    /**
     * These three are ArrayList while the others are LinkedList. Every method uses them only
     * through the List interface, so the two kinds behave the same here; only the cost of indexed
     * get(i) in the backward scans differs.
     */
    private final List<EditSegment<GrainEditInfo>> grainEditSegmentList = new ArrayList<>();
    private final List<EditSegment<SplitToneEditInfo>> splitToneEditSegmentList = new ArrayList<>();
    private final List<EditSegment<PlumpEditInfo>> plumpEditSegmentList = new ArrayList<>();

    /**
     * With the constructor private, getInstance is the only way to obtain a pool, so every caller
     * shares the same lists.
     */
    private SegmentPool() {
    }

    /**
     * InstanceHolder is initialized the first time this method reads its field, and JVM class
     * initialization guarantees exactly one SegmentPool is built even if several threads call here
     * at once.
     */
    public static SegmentPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * This check and the next three have no synchronized modifier, so they read isEmpty without
     * taking the pool's lock. Each one reports on the whole list, whatever the times or targets of
     * the segments in it.
     */
    public boolean faceSegmentsEmpty() {
        return faceEditSegmentList.isEmpty();
    }

    public boolean toneSegmentsEmpty() {
        return toneEditSegmentList.isEmpty();
    }

    public boolean beautySegmentsEmpty() {
        return beautyEditSegmentList.isEmpty();
    }

    public boolean stereoSegmentsEmpty() {
        return stereoEditSegmentList.isEmpty();
    }

    /**
     * True only when the list holds no segments at all, regardless of time, target or a null
     * editInfo; the synchronized empty checks below all follow this pattern for their own lists.
     */
    public synchronized boolean slimSegmentListEmpty() {
        return slimEditSegmentList.isEmpty();
    }

    public synchronized boolean stretchSegmentListEmpty() {
        return stretchEditSegmentList.isEmpty();
    }

    public synchronized boolean legsSlimSegmentListEmpty() {
        return legsSlimEditSegmentList.isEmpty();
    }

    public synchronized boolean shrinkSegmentListEmpty() {
        return shrinkEditSegmentList.isEmpty();
    }

    public synchronized boolean boobSegmentListEmpty() {
        return boobsEditSegmentList.isEmpty();
    }

    public synchronized boolean buttSegmentListEmpty() {
        return buttsEditSegmentList.isEmpty();
    }

    public synchronized boolean neckSegmentListEmpty() {
        return necksEditSegmentList.isEmpty();
    }

    public synchronized boolean bellySegmentListEmpty() {
        return bellyEditSegmentList.isEmpty();
    }

    public synchronized boolean effectSegmentListEmpty() {
        return effectEditSegmentList.isEmpty();
    }

    public synchronized boolean skinToneSegmentListEmpty() {
        return skinToneEditSegmentList.isEmpty();
    }

    public synchronized boolean freeStretchSegmentListEmpty() {
        return freeStretchEditSegmentList.isEmpty();
    }

    public synchronized boolean slimFaceSegmentListEmpty() {
        return slimFaceEditSegmentList.isEmpty();
    }

    public synchronized boolean filterSegmentListEmpty() {
        return filterEditSegmentList.isEmpty();
    }

    public synchronized boolean smoothBodySegmentListEmpty() {
        return smoothBodyEditSegmentList.isEmpty();
    }

    public synchronized boolean bodyAllSegmentListEmpty() {
        return bodyAllEditSegmentList.isEmpty();
    }

    public synchronized boolean faceMagicSegmentListEmpty() {
        return faceMagicEditSegmentList.isEmpty();
    }

    public synchronized boolean BodyMagicSegmentListEmpty() {
        return bodyMagicEditSegmentList.isEmpty();
    }

    public synchronized boolean curveToneSegmentListEmpty() {
        return curveToneEditSegmentList.isEmpty();
    }

    public synchronized boolean hslSegmentListEmpty() {
        return hslEditSegmentList.isEmpty();
    }

    public synchronized boolean grainSegmentListEmpty() {
        return grainEditSegmentList.isEmpty();
    }

    public synchronized boolean splitToneSegmentListEmpty() {
        return splitToneEditSegmentList.isEmpty();
    }

    public synchronized boolean plumpSegmentListEmpty() {
        return plumpEditSegmentList.isEmpty();
    }




    /**
     * Appends to the end, which makes this segment the newest in the face list for the backward
     * scans and last-match lookups. Neither the id nor the segment is checked, so a second segment
     * with an existing id is kept, and id lookups then reach the earlier one first. Every add
     * method below works the same way on its own list.
     */
    public synchronized void addFaceSegment(EditSegment<FaceEditInfo> segment) {
        faceEditSegmentList.add(segment);
    }

    public synchronized void addToneSegment(EditSegment<ToneEditInfo> segment) {
        toneEditSegmentList.add(segment);
    }

    public synchronized void addBeautySegment(EditSegment<BeautyEditInfo> segment) {
        beautyEditSegmentList.add(segment);
    }

    public synchronized void addSlimSegment(EditSegment<SlimEditInfo> segment) {
        slimEditSegmentList.add(segment);
    }

    public synchronized void addStretchSegment(EditSegment<StretchEditInfo> segment) {
        stretchEditSegmentList.add(segment);
    }

    public synchronized void addLegsSlimSegment(EditSegment<LegsSlimEditInfo> segment) {
        legsSlimEditSegmentList.add(segment);
    }

    public synchronized void addShrinkSegment(EditSegment<ShrinkEditInfo> segment) {
        shrinkEditSegmentList.add(segment);
    }

    public synchronized void addStereoSegment(EditSegment<StereoEditInfo> segment) {
        stereoEditSegmentList.add(segment);
    }

    public synchronized void addBoobSegment(EditSegment<BoobsEditInfo> segment) {
        boobsEditSegmentList.add(segment);
    }

    public synchronized void addButtSegment(EditSegment<ButtsEditInfo> segment) {
        buttsEditSegmentList.add(segment);
    }

    public synchronized void addNeckSegment(EditSegment<NecksEditInfo> segment) {
        necksEditSegmentList.add(segment);
    }

    public synchronized void addBellySegment(EditSegment<BellyEditInfo> segment) {
        bellyEditSegmentList.add(segment);
    }

    public synchronized void addEffectSegment(EditSegment<EffectEditInfo> segment) {
        effectEditSegmentList.add(segment);
    }

    public synchronized void addSkinToneSegment(EditSegment<SkinToneEditInfo> segment) {
        skinToneEditSegmentList.add(segment);
    }

    public synchronized void addFreeStretchSegment(EditSegment<FreeStretchEditInfo> segment) {
        freeStretchEditSegmentList.add(segment);
    }

    public synchronized void addSlimFaceSegment(EditSegment<SlimFaceInfo> segment) {
        slimFaceEditSegmentList.add(segment);
    }

    public synchronized void addFilterSegment(EditSegment<FilterEditInfo> segment) {
        filterEditSegmentList.add(segment);
    }

    public synchronized void addSmoothBodySegment(EditSegment<SmoothBodyEditInfo> segment) {
        smoothBodyEditSegmentList.add(segment);
    }

    public synchronized void addCosmeticSegment(EditSegment<CosmeticEditInfo> segment) {
        cosmeticEditSegmentList.add(segment);
    }

    public synchronized void addBodyAllSegment(EditSegment<BodyAllEditInfo> segment) {
        bodyAllEditSegmentList.add(segment);
    }

    public synchronized void addFaceMagicSegment(EditSegment<FaceMagicEditInfo> segment) {
        faceMagicEditSegmentList.add(segment);
    }

    public synchronized void addBodyMagicSegment(EditSegment<BodyMagicInfo> segment) {
        bodyMagicEditSegmentList.add(segment);
    }

    public synchronized void addCurveToneSegment(EditSegment<CurveToneEditInfo> segment) {
        curveToneEditSegmentList.add(segment);
    }

    public synchronized void addHSLSegment(EditSegment<HSLEditInfo> segment) {
        hslEditSegmentList.add(segment);
    }

    public synchronized void addGrainSegment(EditSegment<GrainEditInfo> segment) {
        grainEditSegmentList.add(segment);
    }

    public synchronized void addSplitToneSegment(EditSegment<SplitToneEditInfo> segment) {
        splitToneEditSegmentList.add(segment);
    }

    public synchronized void addPlumpSegment(EditSegment<PlumpEditInfo> segment) {
        plumpEditSegmentList.add(segment);
    }


    /**
     * Removes and returns the first face segment whose id matches, or null when none does; the
     * list is left unchanged in that case. Every delete method below works this way through
     * deleteSegmentById.
     */
    public synchronized EditSegment<FaceEditInfo> deleteFaceSegment(int id) {
        return deleteSegmentById(faceEditSegmentList, id);
    }

    public synchronized EditSegment<ToneEditInfo> deleteToneSegment(int id) {
        return deleteSegmentById(toneEditSegmentList, id);
    }

    public synchronized EditSegment<BeautyEditInfo> deleteBeautySegment(int id) {
        return deleteSegmentById(beautyEditSegmentList, id);
    }

    public synchronized EditSegment<SlimEditInfo> deleteSlimSegment(int id) {
        return deleteSegmentById(slimEditSegmentList, id);
    }

    public synchronized EditSegment<StretchEditInfo> deleteStretchSegment(int id) {
        return deleteSegmentById(stretchEditSegmentList, id);
    }

    public synchronized EditSegment<LegsSlimEditInfo> deleteLegsSlimSegment(int id) {
        return deleteSegmentById(legsSlimEditSegmentList, id);
    }

    public synchronized EditSegment<ShrinkEditInfo> deleteShrinkSegment(int id) {
        return deleteSegmentById(shrinkEditSegmentList, id);
    }

    public synchronized EditSegment<StereoEditInfo> deleteStereoSegment(int id) {
        return deleteSegmentById(stereoEditSegmentList, id);
    }

    public synchronized EditSegment<BoobsEditInfo> deleteBoobSegment(int id) {
        return deleteSegmentById(boobsEditSegmentList, id);
    }

    public synchronized EditSegment<ButtsEditInfo> deleteButtSegment(int id) {
        return deleteSegmentById(buttsEditSegmentList, id);
    }

    public synchronized EditSegment<NecksEditInfo> deleteNeckSegment(int id) {
        return deleteSegmentById(necksEditSegmentList, id);
    }

    public synchronized EditSegment<BellyEditInfo> deleteBellySegment(int id) {
        return deleteSegmentById(bellyEditSegmentList, id);
    }

    public synchronized EditSegment<EffectEditInfo> deleteEffectSegment(int id) {
        return deleteSegmentById(effectEditSegmentList, id);
    }

    public synchronized EditSegment<SkinToneEditInfo> deleteSkinToneSegment(int id) {
        return deleteSegmentById(skinToneEditSegmentList, id);
    }

    public synchronized EditSegment<FreeStretchEditInfo> deleteFreeStretchSegment(int id) {
        return deleteSegmentById(freeStretchEditSegmentList, id);
    }

    public synchronized EditSegment<SlimFaceInfo> deleteSlimFaceSegment(int id) {
        return deleteSegmentById(slimFaceEditSegmentList, id);
    }

    public synchronized EditSegment<FilterEditInfo> deleteFilterSegment(int id) {
        return deleteSegmentById(filterEditSegmentList, id);
    }

    public synchronized EditSegment<SmoothBodyEditInfo> deleteSmoothBodySegment(int id) {
        return deleteSegmentById(smoothBodyEditSegmentList, id);
    }

    public synchronized EditSegment<CosmeticEditInfo> deleteCosmeticSegment(int id) {
        return deleteSegmentById(cosmeticEditSegmentList, id);
    }

    public synchronized EditSegment<BodyAllEditInfo> deleteBodyAllSegment(int id) {
        return deleteSegmentById(bodyAllEditSegmentList, id);
    }

    public synchronized EditSegment<FaceMagicEditInfo> deleteFaceMagicSegment(int id) {
        return deleteSegmentById(faceMagicEditSegmentList, id);
    }

    public synchronized EditSegment<BodyMagicInfo> deleteBodyMagicSegment(int id) {
        return deleteSegmentById(bodyMagicEditSegmentList, id);
    }

    public synchronized EditSegment<CurveToneEditInfo> deleteCurveToneSegment(int id) {
        return deleteSegmentById(curveToneEditSegmentList, id);
    }

    public synchronized EditSegment<HSLEditInfo> deleteHSLSegment(int id) {
        return deleteSegmentById(hslEditSegmentList, id);
    }

    public synchronized EditSegment<GrainEditInfo> deleteGrainSegment(int id) {
        return deleteSegmentById(grainEditSegmentList, id);
    }

    public synchronized EditSegment<SplitToneEditInfo> deleteSplitToneSegment(int id) {
        return deleteSegmentById(splitToneEditSegmentList, id);
    }

    public synchronized EditSegment<PlumpEditInfo> deletePlumpSegment(int id) {
        return deleteSegmentById(plumpEditSegmentList, id);
    }


    /**
     * Returns the first face segment with this id without removing it, or null. Time, target and
     * editInfo play no part in the match.
     */
    public synchronized EditSegment<FaceEditInfo> findFaceSegment(int id) {
        return findSegmentById(faceEditSegmentList, id);
    }

    public synchronized EditSegment<ToneEditInfo> findToneSegment(int id) {
        return findSegmentById(toneEditSegmentList, id);
    }

    public synchronized EditSegment<BeautyEditInfo> findBeautySegment(int id) {
        return findSegmentById(beautyEditSegmentList, id);
    }

    public synchronized EditSegment<SlimEditInfo> findSlimSegment(int id) {
        return findSegmentById(slimEditSegmentList, id);
    }

    public synchronized EditSegment<StretchEditInfo> findStretchSegment(int id) {
        return findSegmentById(stretchEditSegmentList, id);
    }

    public synchronized EditSegment<LegsSlimEditInfo> findLegsSlimSegment(int id) {
        return findSegmentById(legsSlimEditSegmentList, id);
    }

    public synchronized EditSegment<ShrinkEditInfo> findShrinkSegment(int id) {
        return findSegmentById(shrinkEditSegmentList, id);
    }

    public synchronized EditSegment<StereoEditInfo> findStereoSegment(int id) {
        return findSegmentById(stereoEditSegmentList, id);
    }

    public synchronized EditSegment<BoobsEditInfo> findBoobSegment(int id) {
        return findSegmentById(boobsEditSegmentList, id);
    }

    public synchronized EditSegment<ButtsEditInfo> findButtSegment(int id) {
        return findSegmentById(buttsEditSegmentList, id);
    }

    public synchronized EditSegment<NecksEditInfo> findNeckSegment(int id) {
        return findSegmentById(necksEditSegmentList, id);
    }

    public synchronized EditSegment<BellyEditInfo> findBellySegment(int id) {
        return findSegmentById(bellyEditSegmentList, id);
    }

    public synchronized EditSegment<EffectEditInfo> findEffectSegment(int id) {
        return findSegmentById(effectEditSegmentList, id);
    }

    public synchronized EditSegment<SkinToneEditInfo> findSkinToneSegment(int id) {
        return findSegmentById(skinToneEditSegmentList, id);
    }

    public synchronized EditSegment<FreeStretchEditInfo> findFreeStretchSegment(int id) {
        return findSegmentById(freeStretchEditSegmentList, id);
    }

    public synchronized EditSegment<SlimFaceInfo> findSlimFaceSegment(int id) {
        return findSegmentById(slimFaceEditSegmentList, id);
    }

    public synchronized EditSegment<FilterEditInfo> findFilterSegment(int id) {
        return findSegmentById(filterEditSegmentList, id);
    }

    public synchronized EditSegment<SmoothBodyEditInfo> findSmoothBodySegment(int id) {
        return findSegmentById(smoothBodyEditSegmentList, id);
    }

    public synchronized EditSegment<CosmeticEditInfo> findCosmeticSegment(int id) {
        return findSegmentById(cosmeticEditSegmentList, id);
    }

    public synchronized EditSegment<BodyAllEditInfo> findBodyAllSegment(int id) {
        return findSegmentById(bodyAllEditSegmentList, id);
    }

    public synchronized EditSegment<FaceMagicEditInfo> findFaceMagicSegment(int id) {
        return findSegmentById(faceMagicEditSegmentList, id);
    }

    public synchronized EditSegment<BodyMagicInfo> findBodyMagicSegment(int id) {
        return findSegmentById(bodyMagicEditSegmentList, id);
    }

    public synchronized EditSegment<CurveToneEditInfo> findCurveToneSegment(int id) {
        return findSegmentById(curveToneEditSegmentList, id);
    }

    public synchronized EditSegment<HSLEditInfo> findHSLSegment(int id) {
        return findSegmentById(hslEditSegmentList, id);
    }

    public synchronized EditSegment<GrainEditInfo> findGrainSegment(int id) {
        return findSegmentById(grainEditSegmentList, id);
    }

    public synchronized EditSegment<SplitToneEditInfo> findSplitToneSegment(int id) {
        return findSegmentById(splitToneEditSegmentList, id);
    }

    public synchronized EditSegment<PlumpEditInfo> findPlumpSegment(int id) {
        return findSegmentById(plumpEditSegmentList, id);
    }

    /**
     * targetIndex is matched against editInfo.targetIndex. Passing -1 returns every id, the same as the
     * no-argument overload.
     */
    public synchronized List<Integer> findFaceSegmentsId(int targetIndex) {
        // Each call builds a fresh list of ids in list order, so the caller may keep or change it
        // without affecting the pool.
        return findTargetSegmentsId(faceEditSegmentList, targetIndex);
    }

    /**
     * Passing -1 returns the id of every segment, including segments whose editInfo is null, which
     * a concrete targetIndex would skip.
     */
    public synchronized List<Integer> findFaceSegmentsId() {
        return findTargetSegmentsId(faceEditSegmentList, -1);
    }

    public synchronized List<Integer> findToneSegmentsId(int targetIndex) {
        return findTargetSegmentsId(toneEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findToneSegmentsId() {
        return findTargetSegmentsId(toneEditSegmentList, -1);
    }

    public synchronized List<Integer> findBeautySegmentsId(int targetIndex) {
        return findTargetSegmentsId(beautyEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findBeautySegmentsId() {
        return findTargetSegmentsId(beautyEditSegmentList, -1);
    }

    public synchronized List<Integer> findSlimSegmentsId(int targetIndex) {
        return findTargetSegmentsId(slimEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findSlimSegmentsId() {
        return findTargetSegmentsId(slimEditSegmentList, -1);
    }

    public synchronized List<Integer> findStretchSegmentsId(int targetIndex) {
        return findTargetSegmentsId(stretchEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findStretchSegmentsId() {
        return findTargetSegmentsId(stretchEditSegmentList, -1);
    }

    public synchronized List<Integer> findLegsSlimSegmentsId(int targetIndex) {
        return findTargetSegmentsId(legsSlimEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findLegsSlimSegmentsId() {
        return findTargetSegmentsId(legsSlimEditSegmentList, -1);
    }

    public synchronized List<Integer> findShrinkSegmentsId(int targetIndex) {
        return findTargetSegmentsId(shrinkEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findShrinkSegmentsId() {
        return findTargetSegmentsId(shrinkEditSegmentList, -1);
    }

    public synchronized List<Integer> findStereoSegmentsId(int targetIndex) {
        return findTargetSegmentsId(stereoEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findStereoSegmentsId() {
        return findTargetSegmentsId(stereoEditSegmentList, -1);
    }

    public synchronized List<Integer> findBoobSegmentsId(int targetIndex) {
        return findTargetSegmentsId(boobsEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findBoobSegmentsId() {
        return findTargetSegmentsId(boobsEditSegmentList, -1);
    }

    public synchronized List<Integer> findButtSegmentsId(int targetIndex) {
        return findTargetSegmentsId(buttsEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findButtSegmentsId() {
        return findTargetSegmentsId(buttsEditSegmentList, -1);
    }

    public synchronized List<Integer> findNeckSegmentsId(int targetIndex) {
        return findTargetSegmentsId(necksEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findNeckSegmentsId() {
        return findTargetSegmentsId(necksEditSegmentList, -1);
    }

    public synchronized List<Integer> findBellySegmentsId(int targetIndex) {
        return findTargetSegmentsId(bellyEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findBellySegmentsId() {
        return findTargetSegmentsId(bellyEditSegmentList, -1);
    }

    public synchronized List<Integer> findEffectSegmentsId(int targetIndex) {
        return findTargetSegmentsId(effectEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findEffectSegmentsId() {
        return findTargetSegmentsId(effectEditSegmentList, -1);
    }

    public synchronized List<Integer> findSkinToneSegmentsId(int targetIndex) {
        return findTargetSegmentsId(skinToneEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findSkinToneSegmentsId() {
        return findTargetSegmentsId(skinToneEditSegmentList, -1);
    }

    public synchronized List<Integer> findFreeStretchSegmentsId(int targetIndex) {
        return findTargetSegmentsId(freeStretchEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findFreeStretchSegmentsId() {
        return findTargetSegmentsId(freeStretchEditSegmentList, -1);
    }

    public synchronized List<Integer> findSlimFaceSegmentsId(int targetIndex) {
        return findTargetSegmentsId(slimFaceEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findSlimFaceSegmentsId() {
        return findTargetSegmentsId(slimFaceEditSegmentList, -1);
    }

    public synchronized List<Integer> findFilterSegmentsId(int targetIndex) {
        return findTargetSegmentsId(filterEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findFilterSegmentsId() {
        return findTargetSegmentsId(filterEditSegmentList, -1);
    }

    public synchronized List<Integer> findSmoothBodySegmentsId(int targetIndex) {
        return findTargetSegmentsId(smoothBodyEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findSmoothBodySegmentsId() {
        return findTargetSegmentsId(smoothBodyEditSegmentList, -1);
    }

    public synchronized List<Integer> findCosmeticSegmentsId(int targetIndex) {
        return findTargetSegmentsId(cosmeticEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findCosmeticSegmentsId() {
        return findTargetSegmentsId(cosmeticEditSegmentList, -1);
    }

    public synchronized List<Integer> findBodyAllSegmentsId(int targetIndex) {
        return findTargetSegmentsId(bodyAllEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findBodyAllSegmentsId() {
        return findTargetSegmentsId(bodyAllEditSegmentList, -1);
    }

    public synchronized List<Integer> findFaceMagicSegmentsId(int targetIndex) {
        return findTargetSegmentsId(faceMagicEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findFaceMagicSegmentsId() {
        return findTargetSegmentsId(faceMagicEditSegmentList, -1);
    }

    public synchronized List<Integer> findBodyMagicSegmentsId(int targetIndex) {
        return findTargetSegmentsId(bodyMagicEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findBodyMagicSegmentsId() {
        return findTargetSegmentsId(bodyMagicEditSegmentList, -1);
    }

    public synchronized List<Integer> findCurveToneSegmentsId(int targetIndex) {
        return findTargetSegmentsId(curveToneEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findCurveToneSegmentsId() {
        return findTargetSegmentsId(curveToneEditSegmentList, -1);
    }

    public synchronized List<Integer> findHSLSegmentsId(int targetIndex) {
        return findTargetSegmentsId(hslEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findHSLSegmentsId() {
        return findTargetSegmentsId(hslEditSegmentList, -1);
    }

    public synchronized List<Integer> findGrainSegmentsId(int targetIndex) {
        return findTargetSegmentsId(grainEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findGrainSegmentsId() {
        return findTargetSegmentsId(grainEditSegmentList, -1);
    }

    public synchronized List<Integer> findSplitToneSegmentsId(int targetIndex) {
        return findTargetSegmentsId(splitToneEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findSplitToneSegmentsId() {
        return findTargetSegmentsId(splitToneEditSegmentList, -1);
    }

    public synchronized List<Integer> findPlumpSegmentsId(int targetIndex) {
        return findTargetSegmentsId(plumpEditSegmentList, targetIndex);
    }

    public synchronized List<Integer> findPlumpSegmentsId() {
        return findTargetSegmentsId(plumpEditSegmentList, -1);
    }



    /**
     * Clears editInfoList, then fills it with at most one edit info per targetIndex from face
     * segments covering time, newest first; getEditInfo has a worked case. The caller supplies and
     * owns the output list, which is overwritten on every call.
     */
    public synchronized void getFaceEditInfo(List<FaceEditInfo> editInfoList, long time) {
        getEditInfo(faceEditSegmentList, editInfoList, time);
    }

    public synchronized void getToneEditInfo(List<ToneEditInfo> editInfoList, long time) {
        getEditInfo(toneEditSegmentList, editInfoList, time);
    }

    public synchronized void getBeautyEditInfo(List<BeautyEditInfo> editInfoList, long time) {
        getEditInfo(beautyEditSegmentList, editInfoList, time);
    }

    public synchronized void getSlimEditInfo(List<SlimEditInfo> editInfoList, long time) {
        getEditInfo(slimEditSegmentList, editInfoList, time);
    }

    public synchronized void getStretchEditInfo(List<StretchEditInfo> editInfoList, long time) {
        getEditInfo(stretchEditSegmentList, editInfoList, time);
    }

    public synchronized void getLegsSlimEditInfo(List<LegsSlimEditInfo> editInfoList, long time) {
        getEditInfo(legsSlimEditSegmentList, editInfoList, time);
    }

    public synchronized void getShrinkEditInfo(List<ShrinkEditInfo> editInfoList, long time) {
        getEditInfo(shrinkEditSegmentList, editInfoList, time);
    }

    public synchronized void getStereoEditInfo(List<StereoEditInfo> editInfoList, long time) {
        getEditInfo(stereoEditSegmentList, editInfoList, time);
    }

    public synchronized void getBoobEditInfo(List<BoobsEditInfo> editInfoList, long time) {
        getEditInfo(boobsEditSegmentList, editInfoList, time);
    }

    public synchronized void getButtEditInfo(List<ButtsEditInfo> editInfoList, long time) {
        getEditInfo(buttsEditSegmentList, editInfoList, time);
    }

    public synchronized void getNeckEditInfo(List<NecksEditInfo> editInfoList, long time) {
        getEditInfo(necksEditSegmentList, editInfoList, time);
    }

    public synchronized void getBellyEditInfo(List<BellyEditInfo> editInfoList, long time) {
        getEditInfo(bellyEditSegmentList, editInfoList, time);
    }

    public synchronized void getEffectEditInfo(List<EffectEditInfo> editInfoList, long time) {
        getEditInfo(effectEditSegmentList, editInfoList, time);
    }

    public synchronized void getSkinToneEditInfo(List<SkinToneEditInfo> editInfoList, long time) {
        getEditInfo(skinToneEditSegmentList, editInfoList, time);
    }

    public synchronized void getFreeStretchEditInfo(List<FreeStretchEditInfo> editInfoList, long time) {
        getEditInfo(freeStretchEditSegmentList, editInfoList, time);
    }

    public synchronized void getSlimFaceEditInfo(List<SlimFaceInfo> editInfoList, long time) {
        getEditInfo(slimFaceEditSegmentList, editInfoList, time);
    }

    public synchronized void getFilterEditInfo(List<FilterEditInfo> editInfoList, long time) {
        getEditInfo(filterEditSegmentList, editInfoList, time);
    }

    public synchronized void getSmoothBodyEditInfo(List<SmoothBodyEditInfo> editInfoList, long time) {
        getEditInfo(smoothBodyEditSegmentList, editInfoList, time);
    }

    public synchronized void getCosmeticEditInfo(List<CosmeticEditInfo> editInfoList, long time) {
        getEditInfo(cosmeticEditSegmentList, editInfoList, time);
    }

    public synchronized void getBodyAllEditInfo(List<BodyAllEditInfo> editInfoList, long time) {
        getEditInfo(bodyAllEditSegmentList, editInfoList, time);
    }

    public synchronized void getFaceMagicEditInfo(List<FaceMagicEditInfo> editInfoList, long time) {
        getEditInfo(faceMagicEditSegmentList, editInfoList, time);
    }

    public synchronized void getBodyMagicEditInfo(List<BodyMagicInfo> editInfoList, long time) {
        getEditInfo(bodyMagicEditSegmentList, editInfoList, time);
    }

    public synchronized void getCurveToneEditInfo(List<CurveToneEditInfo> editInfoList, long time) {
        getEditInfo(curveToneEditSegmentList, editInfoList, time);
    }

    public synchronized void getHSLEditInfo(List<HSLEditInfo> editInfoList, long time) {
        getEditInfo(hslEditSegmentList, editInfoList, time);
    }

    public synchronized void getGrainEditInfo(List<GrainEditInfo> editInfoList, long time) {
        getEditInfo(grainEditSegmentList, editInfoList, time);
    }

    public synchronized void getSplitToneEditInfo(List<SplitToneEditInfo> editInfoList, long time) {
        getEditInfo(splitToneEditSegmentList, editInfoList, time);
    }

    public synchronized void getPlumpEditInfo(List<PlumpEditInfo> editInfoList, long time) {
        getEditInfo(plumpEditSegmentList, editInfoList, time);
    }



    /**
     * Unlike getFaceEditInfo, this keeps every covering edit info, so several entries may share
     * one targetIndex. The output is cleared first and filled newest first, as getAllEditInfo
     * does.
     */
    public synchronized void getAllFaceEditInfo(List<FaceEditInfo> editInfoList, long time) {
        getAllEditInfo(faceEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllToneEditInfo(List<ToneEditInfo> editInfoList, long time) {
        getAllEditInfo(toneEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllBeautyEditInfo(List<BeautyEditInfo> editInfoList, long time) {
        getAllEditInfo(beautyEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllSlimEditInfo(List<SlimEditInfo> editInfoList, long time) {
        getAllEditInfo(slimEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllShrinkEditInfo(List<ShrinkEditInfo> editInfoList, long time) {
        getAllEditInfo(shrinkEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllStereoEditInfo(List<StereoEditInfo> editInfoList, long time) {
        getAllEditInfo(stereoEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllBoobEditInfo(List<BoobsEditInfo> editInfoList, long time) {
        getAllEditInfo(boobsEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllButtEditInfo(List<ButtsEditInfo> editInfoList, long time) {
        getAllEditInfo(buttsEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllSlimFaceEditInfo(List<SlimFaceInfo> editInfoList, long time) {
        getAllEditInfo(slimFaceEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllNeckEditInfo(List<NecksEditInfo> editInfoList, long time) {
        getAllEditInfo(necksEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllFilterEditInfo(List<FilterEditInfo> editInfoList, long time) {
        getAllEditInfo(filterEditSegmentList, editInfoList, time);
    }

    public synchronized void getAllBodyAllEditInfo(List<BodyAllEditInfo> editInfoList, long time) {
        getAllEditInfo(bodyAllEditSegmentList, editInfoList, time);
    }

    /**
     * Produces segments rather than edit infos, under the same one-per-target, newest-wins rule as
     * getEditInfo. The caller's list is cleared even when no segment covers time.
     */
    public synchronized void getContainTimeBeautySegments(List<EditSegment<BeautyEditInfo>> editInfoList, long time) {
        getSegmentInfo(beautyEditSegmentList, editInfoList, time);
    }

    public synchronized void getContainTimeSlimFaceSegment(List<EditSegment<SlimFaceInfo>> editInfoList, long time) {
        getSegmentInfo(slimFaceEditSegmentList, editInfoList, time);
    }

    public synchronized void getContainTimeCosmeticSegments(List<EditSegment<CosmeticEditInfo>> editInfoList, long time) {
        getSegmentInfo(cosmeticEditSegmentList, editInfoList, time);
    }

    public synchronized void getContainTimeFaceMagicSegments(List<EditSegment<FaceMagicEditInfo>> editInfoList, long time) {
        getSegmentInfo(faceMagicEditSegmentList, editInfoList, time);
    }

    public synchronized void getContainTimeBodyMagicSegments(List<EditSegment<BodyMagicInfo>> editInfoList, long time) {
        getSegmentInfo(bodyMagicEditSegmentList, editInfoList, time);
    }

    /**
     * Returns the pool's own list, not a copy, so anything the caller adds or removes is seen by
     * every other method here. The synchronized modifier covers only handing out the reference,
     * not later use of the list.
     */
    public synchronized List<EditSegment<FaceEditInfo>> getFaceSegmentList() {
        return faceEditSegmentList;
    }

    public synchronized List<EditSegment<ToneEditInfo>> getToneSegmentList() {
        return toneEditSegmentList;
    }

    public synchronized List<EditSegment<BeautyEditInfo>> getBeautySegmentList() {
        return beautyEditSegmentList;
    }

    public synchronized List<EditSegment<SlimEditInfo>> getSlimSegmentList() {
        return slimEditSegmentList;
    }

    public synchronized List<EditSegment<StretchEditInfo>> getStretchSegmentList() {
        return stretchEditSegmentList;
    }

    public synchronized List<EditSegment<LegsSlimEditInfo>> getLegsSlimSegmentList() {
        return legsSlimEditSegmentList;
    }

    public synchronized List<EditSegment<ShrinkEditInfo>> getShrinkSegmentList() {
        return shrinkEditSegmentList;
    }

    public synchronized List<EditSegment<StereoEditInfo>> getStereoSegmentList() {
        return stereoEditSegmentList;
    }

    public synchronized List<EditSegment<BoobsEditInfo>> getBoobSegmentList() {
        return boobsEditSegmentList;
    }

    public synchronized List<EditSegment<ButtsEditInfo>> getButtSegmentList() {
        return buttsEditSegmentList;
    }

    public synchronized List<EditSegment<NecksEditInfo>> getNeckSegmentList() {
        return necksEditSegmentList;
    }

    public synchronized List<EditSegment<BellyEditInfo>> getBellySegmentList() {
        return bellyEditSegmentList;
    }

    public synchronized List<EditSegment<EffectEditInfo>> getEffectSegmentList() {
        return effectEditSegmentList;
    }

    public synchronized List<EditSegment<SkinToneEditInfo>> getSkinToneSegmentList() {
        return skinToneEditSegmentList;
    }

    public synchronized List<EditSegment<FreeStretchEditInfo>> getFreeStretchSegmentList() {
        return freeStretchEditSegmentList;
    }

    public synchronized List<EditSegment<SlimFaceInfo>> getSlimFaceSegmentList() {
        return slimFaceEditSegmentList;
    }

    public synchronized List<EditSegment<FilterEditInfo>> getFilterSegmentList() {
        return filterEditSegmentList;
    }

    public synchronized List<EditSegment<SmoothBodyEditInfo>> getSmoothBodySegmentList() {
        return smoothBodyEditSegmentList;
    }

    public synchronized List<EditSegment<CosmeticEditInfo>> getCosmeticSegmentList() {
        return cosmeticEditSegmentList;
    }

    public synchronized List<EditSegment<BodyAllEditInfo>> getBodyAllSegmentList() {
        return bodyAllEditSegmentList;
    }

    public synchronized List<EditSegment<FaceMagicEditInfo>> getFaceMagicSegmentList() {
        return faceMagicEditSegmentList;
    }

    public synchronized List<EditSegment<BodyMagicInfo>> getBodyMagicSegmentList() {
        return bodyMagicEditSegmentList;
    }

    public synchronized List<EditSegment<CurveToneEditInfo>> getCurveToneSegmentList() {
        return curveToneEditSegmentList;
    }

    public synchronized List<EditSegment<HSLEditInfo>> getHSLSegmentList() {
        return hslEditSegmentList;
    }

    public synchronized List<EditSegment<GrainEditInfo>> getGrainSegmentList() {
        return grainEditSegmentList;
    }

    public synchronized List<EditSegment<SplitToneEditInfo>> getSplitToneSegmentList() {
        return splitToneEditSegmentList;
    }

    public synchronized List<EditSegment<PlumpEditInfo>> getPlumpSegmentList() {
        return plumpEditSegmentList;
    }




    /**
     * Among face segments whose targetIndex equals the given one and that cover time, returns the most
     * recently added, or null. The other findContainTime methods with a targetIndex follow the same rule.
     */
    public synchronized EditSegment<FaceEditInfo> findContainTimeFaceSegment(long time, int targetIndex) {
        // Delegates to the three-argument findContainTimeSegment while this method already holds
        // the pool's lock. Java monitors are reentrant, so the helper's own synchronized entry
        // does not block.
        return findContainTimeSegment(faceEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ToneEditInfo> findContainTimeToneSegment(long time, int targetIndex) {
        return findContainTimeSegment(toneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BeautyEditInfo> findContainTimeBeautySegment(long time, int targetIndex) {
        return findContainTimeSegment(beautyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SlimEditInfo> findContainTimeSlimSegment(long time, int targetIndex) {
        return findContainTimeSegment(slimEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<StretchEditInfo> findContainTimeStretchSegment(long time, int targetIndex) {
        return findContainTimeSegment(stretchEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<LegsSlimEditInfo> findContainTimeLegsSlimSegment(long time, int targetIndex) {
        return findContainTimeSegment(legsSlimEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ShrinkEditInfo> findContainTimeShrinkSegment(long time, int targetIndex) {
        return findContainTimeSegment(shrinkEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<StereoEditInfo> findContainTimeStereoSegment(long time, int targetIndex) {
        return findContainTimeSegment(stereoEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BoobsEditInfo> findContainTimeBoobSegment(long time, int targetIndex) {
        return findContainTimeSegment(boobsEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ButtsEditInfo> findContainTimeButtSegment(long time, int targetIndex) {
        return findContainTimeSegment(buttsEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<NecksEditInfo> findContainTimeNeckSegment(long time, int targetIndex) {
        return findContainTimeSegment(necksEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BellyEditInfo> findContainTimeBellySegment(long time, int targetIndex) {
        return findContainTimeSegment(bellyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<EffectEditInfo> findContainTimeEffectSegment(long time, int targetIndex) {
        return findContainTimeSegment(effectEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SkinToneEditInfo> findContainTimeSkinToneSegment(long time, int targetIndex) {
        return findContainTimeSegment(skinToneEditSegmentList, time, targetIndex);
    }

    /**
     * Unlike its neighbours, this takes no targetIndex and uses the two-argument
     * findContainTimeSegment. It therefore returns the last free-stretch segment in list order
     * that covers time, whatever its target.
     */
    public synchronized EditSegment<FreeStretchEditInfo> findContainTimeFreeStretchSegment(long time) {
        return findContainTimeSegment(freeStretchEditSegmentList, time);
    }

    public synchronized EditSegment<SlimFaceInfo> findContainTimeSlimFaceSegment(long time, int targetIndex) {
        return findContainTimeSegment(slimFaceEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<FilterEditInfo> findContainTimeFilterSegment(long time, int targetIndex) {
        return findContainTimeSegment(filterEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SmoothBodyEditInfo> findContainTimeSmoothBodySegment(long time, int targetIndex) {
        return findContainTimeSegment(smoothBodyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<CosmeticEditInfo> findContainTimeCosmeticSegment(long time, int targetIndex) {
        return findContainTimeSegment(cosmeticEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BodyAllEditInfo> findContainTimeBodyAllSegment(long time, int targetIndex) {
        return findContainTimeSegment(bodyAllEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<FaceMagicEditInfo> findContainTimeFaceMagicSegment(long time, int targetIndex) {
        return findContainTimeSegment(faceMagicEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BodyMagicInfo> findContainTimeBodyMagicSegment(long time, int targetIndex) {
        return findContainTimeSegment(bodyMagicEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<CurveToneEditInfo> findContainTimeCurveToneSegment(long time, int targetIndex) {
        return findContainTimeSegment(curveToneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<HSLEditInfo> findContainTimeHSLSegment(long time, int targetIndex) {
        return findContainTimeSegment(hslEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<GrainEditInfo> findContainTimeGrainSegment(long time, int targetIndex) {
        return findContainTimeSegment(grainEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SplitToneEditInfo> findContainTimeSplitToneSegment(long time, int targetIndex) {
        return findContainTimeSegment(splitToneEditSegmentList, time, targetIndex);
    }


    public synchronized EditSegment<PlumpEditInfo> findContainTimePlumpSegment(long time, int targetIndex) {
        return findContainTimeSegment(plumpEditSegmentList, time, targetIndex);
    }

    /**
     * Returns the face segment for targetIndex that starts soonest strictly after time, or null.
     * The other findNext methods follow the same rule.
     */
    public synchronized EditSegment<FaceEditInfo> findNextFaceSegment(long time, int targetIndex) {
        // Candidates are all face segments for the target, whether or not they cover time, so the
        // result can begin long after time. A segment that starts exactly at time is never
        // returned.
        return findNextSegment(faceEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ToneEditInfo> findNextToneSegment(long time, int targetIndex) {
        return findNextSegment(toneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BeautyEditInfo> findNextBeautySegment(long time, int targetIndex) {
        return findNextSegment(beautyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SlimEditInfo> findNextSlimSegment(long time, int targetIndex) {
        return findNextSegment(slimEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<StretchEditInfo> findNextStretchSegment(long time, int targetIndex) {
        return findNextSegment(stretchEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<LegsSlimEditInfo> findNextLegsSlimSegment(long time, int targetIndex) {
        return findNextSegment(legsSlimEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ShrinkEditInfo> findNextShrinkSegment(long time, int targetIndex) {
        return findNextSegment(shrinkEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<StereoEditInfo> findNextStereoSegment(long time, int targetIndex) {
        return findNextSegment(stereoEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BoobsEditInfo> findNextBoobSegment(long time, int targetIndex) {
        return findNextSegment(boobsEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<ButtsEditInfo> findNextButtSegment(long time, int targetIndex) {
        return findNextSegment(buttsEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<NecksEditInfo> findNextNeckSegment(long time, int targetIndex) {
        return findNextSegment(necksEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BellyEditInfo> findNextBellySegment(long time, int targetIndex) {
        return findNextSegment(bellyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<EffectEditInfo> findNextEffectSegment(long time, int targetIndex) {
        return findNextSegment(effectEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SkinToneEditInfo> findNextSkinToneSegment(long time, int targetIndex) {
        return findNextSegment(skinToneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<FreeStretchEditInfo> findNextFreeStretchSegment(long time, int targetIndex) {
        return findNextSegment(freeStretchEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SlimFaceInfo> findNextSlimFaceSegment(long time, int targetIndex) {
        return findNextSegment(slimFaceEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<FilterEditInfo> findNextFilterSegment(long time, int targetIndex) {
        return findNextSegment(filterEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SmoothBodyEditInfo> findNextSmoothBodySegment(long time, int targetIndex) {
        return findNextSegment(smoothBodyEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<CosmeticEditInfo> findNextCosmeticSegment(long time, int targetIndex) {
        return findNextSegment(cosmeticEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BodyAllEditInfo> findNextBodyAllSegment(long time, int targetIndex) {
        return findNextSegment(bodyAllEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<FaceMagicEditInfo> findNextFaceMagicSegment(long time, int targetIndex) {
        return findNextSegment(faceMagicEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<BodyMagicInfo> findNextBodyMagicSegment(long time, int targetIndex) {
        return findNextSegment(bodyMagicEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<CurveToneEditInfo> findNextCurveToneSegment(long time, int targetIndex) {
        return findNextSegment(curveToneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<HSLEditInfo> findNextHSLSegment(long time, int targetIndex) {
        return findNextSegment(hslEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<GrainEditInfo> findNextGrainSegment(long time, int targetIndex) {
        return findNextSegment(grainEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<SplitToneEditInfo> findNextSplitToneSegment(long time, int targetIndex) {
        return findNextSegment(splitToneEditSegmentList, time, targetIndex);
    }

    public synchronized EditSegment<PlumpEditInfo> findNextPlumpSegment(long time, int targetIndex) {
        return findNextSegment(plumpEditSegmentList, time, targetIndex);
    }


    /**
     * This is the same target-free lookup as findContainTimeFreeStretchSegment, applied to
     * effects. It returns the last effect segment in list order that has a non-null editInfo and
     * covers time, or null.
     */
    public synchronized EditSegment<EffectEditInfo> getEffectSegment(long time) {
        return findContainTimeSegment(effectEditSegmentList, time);
    }

    /**
     * Clears effectEditSegments and refills it, newest first, with every effect segment for which
     * withinPeriod holds on startTime and endTime and whose editInfo is non-null. No
     * one-per-target rule applies.
     */
    public synchronized void findTimePeriodEffectSegments(List<EditSegment<EffectEditInfo>> effectEditSegments, long startTime, long endTime) {
        findTimePeriodSegment(effectEditSegmentList, effectEditSegments, startTime, endTime);
    }


    /**
     * Replaces the contents in place and keeps the argument's order, which later queries read as
     * oldest to newest. Lists handed out earlier by getFaceSegmentList show the new contents.
     * Passing that same list empties it before addAll reads it, so the result is empty. A null
     * argument makes addAll throw after the list has already been cleared. Every recover method
     * below behaves the same way.
     */
    public synchronized void recoverFaceSegments(List<EditSegment<FaceEditInfo>> faceSegments) {
        faceEditSegmentList.clear();
        faceEditSegmentList.addAll(faceSegments);
    }

    public synchronized void recoverToneSegments(List<EditSegment<ToneEditInfo>> toneSegments) {
        toneEditSegmentList.clear();
        toneEditSegmentList.addAll(toneSegments);
    }

    public synchronized void recoverBeautySegments(List<EditSegment<BeautyEditInfo>> beautySegments) {
        beautyEditSegmentList.clear();
        beautyEditSegmentList.addAll(beautySegments);
    }

    public synchronized void recoverSlimSegments(List<EditSegment<SlimEditInfo>> slimSegments) {
        slimEditSegmentList.clear();
        slimEditSegmentList.addAll(slimSegments);
    }

    public synchronized void recoverStretchSegments(List<EditSegment<StretchEditInfo>> stretchSegments) {
        stretchEditSegmentList.clear();
        stretchEditSegmentList.addAll(stretchSegments);
    }

    public synchronized void recoverLegsSlimSegments(List<EditSegment<LegsSlimEditInfo>> legsSlimSegments) {
        legsSlimEditSegmentList.clear();
        legsSlimEditSegmentList.addAll(legsSlimSegments);
    }

    public synchronized void recoverShrinkSegments(List<EditSegment<ShrinkEditInfo>> shrinkSegments) {
        shrinkEditSegmentList.clear();
        shrinkEditSegmentList.addAll(shrinkSegments);
    }

    public synchronized void recoverStereoSegments(List<EditSegment<StereoEditInfo>> stereoSegments) {
        stereoEditSegmentList.clear();
        stereoEditSegmentList.addAll(stereoSegments);
    }

    public synchronized void recoverBoobSegments(List<EditSegment<BoobsEditInfo>> boobSegments) {
        boobsEditSegmentList.clear();
        boobsEditSegmentList.addAll(boobSegments);
    }

    public synchronized void recoverButtSegments(List<EditSegment<ButtsEditInfo>> buttSegments) {
        buttsEditSegmentList.clear();
        buttsEditSegmentList.addAll(buttSegments);
    }

    public synchronized void recoverNeckSegments(List<EditSegment<NecksEditInfo>> neckSegments) {
        necksEditSegmentList.clear();
        necksEditSegmentList.addAll(neckSegments);
    }

    public synchronized void recoverBellySegments(List<EditSegment<BellyEditInfo>> bellySegments) {
        bellyEditSegmentList.clear();
        bellyEditSegmentList.addAll(bellySegments);
    }

    public synchronized void recoverEffectSegments(List<EditSegment<EffectEditInfo>> segmentList) {
        effectEditSegmentList.clear();
        effectEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverSkinToneSegments(List<EditSegment<SkinToneEditInfo>> segmentList) {
        skinToneEditSegmentList.clear();
        skinToneEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverFreeStretchSegments(List<EditSegment<FreeStretchEditInfo>> segmentList) {
        freeStretchEditSegmentList.clear();
        freeStretchEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverSlimFaceSegments(List<EditSegment<SlimFaceInfo>> segmentList) {
        slimFaceEditSegmentList.clear();
        slimFaceEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverFilterSegments(List<EditSegment<FilterEditInfo>> segmentList) {
        filterEditSegmentList.clear();
        filterEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverSmoothBodySegments(List<EditSegment<SmoothBodyEditInfo>> segmentList) {
        smoothBodyEditSegmentList.clear();
        smoothBodyEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverCosmeticSegments(List<EditSegment<CosmeticEditInfo>> segmentList) {
        cosmeticEditSegmentList.clear();
        cosmeticEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverBodyAllSegments(List<EditSegment<BodyAllEditInfo>> segmentList) {
        bodyAllEditSegmentList.clear();
        bodyAllEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverFaceMagicSegments(List<EditSegment<FaceMagicEditInfo>> segmentList) {
        faceMagicEditSegmentList.clear();
        faceMagicEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverBodyMagicSegments(List<EditSegment<BodyMagicInfo>> segmentList) {
        bodyMagicEditSegmentList.clear();
        bodyMagicEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverCurveToneSegments(List<EditSegment<CurveToneEditInfo>> segmentList) {
        curveToneEditSegmentList.clear();
        curveToneEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverHSLSegments(List<EditSegment<HSLEditInfo>> segmentList) {
        hslEditSegmentList.clear();
        hslEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverGrainSegments(List<EditSegment<GrainEditInfo>> segmentList) {
        grainEditSegmentList.clear();
        grainEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverSplitToneSegments(List<EditSegment<SplitToneEditInfo>> segmentList) {
        splitToneEditSegmentList.clear();
        splitToneEditSegmentList.addAll(segmentList);
    }

    public synchronized void recoverPlumpSegments(List<EditSegment<PlumpEditInfo>> segmentList) {
        plumpEditSegmentList.clear();
        plumpEditSegmentList.addAll(segmentList);
    }



    /**
     * These has methods are not marked synchronized, but hasSegment is, so the scan still runs
     * under the pool's lock. The result is true when any face segment covers time, whatever its
     * target and even when its editInfo is null.
     */
    public boolean hasFaceSegments(long time) {
        return hasSegment(faceEditSegmentList, time);
    }

    public boolean hasToneSegments(long time) {
        return hasSegment(toneEditSegmentList, time);
    }

    public boolean hasBeautySegments(long time) {
        return hasSegment(beautyEditSegmentList, time);
    }

    public boolean hasSkinToneSegments(long time) {
        return hasSegment(skinToneEditSegmentList, time);
    }

    public boolean hasSlimFaceSegments(long time) {
        return hasSegment(slimFaceEditSegmentList, time);
    }

    public boolean hasSmoothBodySegments(long time) {
        return hasSegment(smoothBodyEditSegmentList, time);
    }

    public boolean hasCosmeticSegments(long time) {
        return hasSegment(cosmeticEditSegmentList, time);
    }

    public boolean hasFaceMagicSegments(long time) {
        return hasSegment(faceMagicEditSegmentList, time);
    }

    public boolean hasBodyMagicSegments(long time) {
        return hasSegment(bodyMagicEditSegmentList, time);
    }

    public boolean hasCurveToneSegments(long time) {
        return hasSegment(curveToneEditSegmentList, time);
    }

    public boolean hasHSLSegments(long time) {
        return hasSegment(hslEditSegmentList, time);
    }

    public boolean hasGrainSegments(long time) {
        return hasSegment(grainEditSegmentList, time);
    }

    public boolean hasSplitToneSegments(long time) {
        return hasSegment(splitToneEditSegmentList, time);
    }

    public boolean hasPlumpSegments(long time) {
        return hasSegment(plumpEditSegmentList, time);
    }

    public boolean hasStereoSegments(long time) {
        return hasSegment(stereoEditSegmentList, time);
    }

    public boolean hasShrinkSegments(long time) {
        return hasSegment(shrinkEditSegmentList, time);
    }

    public boolean hasEffectSegments(long time) {
        return hasSegment(effectEditSegmentList, time);
    }

    public boolean hasBellySegments(long time) {
        return hasSegment(bellyEditSegmentList, time);
    }



    /**
     * Returns a new list that can be changed without touching the pool, although the segments in
     * it are shared. The raw EditSegment type lets several kinds sit in one list. Order is fixed:
     * slim, stretch, legs slim, boobs, butts, necks, belly, matching effects, then body-all.
     */
    public synchronized List<EditSegment> getAllBodySegments() {
        List<EditSegment> resultList = new ArrayList<>(slimEditSegmentList);
        resultList.addAll(stretchEditSegmentList);
        resultList.addAll(legsSlimEditSegmentList);
        resultList.addAll(boobsEditSegmentList);
        resultList.addAll(buttsEditSegmentList);
        resultList.addAll(necksEditSegmentList);
        resultList.addAll(bellyEditSegmentList);
        // Only effect segments with at least one layer of landmark type 3 are included here, each
        // at most once, placed after belly and before body-all.
        resultList.addAll(getEffectLandmarkSegments(3));
        resultList.addAll(bodyAllEditSegmentList);
        return resultList;
    }

    /**
     * A new list built in a fixed order: face, beauty, shrink, stereo, effects with a landmark
     * type 2 layer, free stretch, slim face, then cosmetic. Tone, filter and most other kinds are
     * not part of it.
     */
    public synchronized List<EditSegment> getAllFaceSegments() {
        List<EditSegment> resultList = new ArrayList<>(faceEditSegmentList);
        resultList.addAll(beautyEditSegmentList);
        resultList.addAll(shrinkEditSegmentList);
        resultList.addAll(stereoEditSegmentList);
        // This call is separate from the one in getAllBodySegments, so an effect with layers of
        // both type 2 and type 3 appears in both results.
        resultList.addAll(getEffectLandmarkSegments(2));
        resultList.addAll(freeStretchEditSegmentList);
        resultList.addAll(slimFaceEditSegmentList);
        resultList.addAll(cosmeticEditSegmentList);
        return resultList;
    }

    public synchronized List<EditSegment> getAllSegmentPortraitSegments() {
        List<EditSegment> resultList = new ArrayList<>();
        // Passing the three types in one call tests them in a single pass, so an effect with
        // layers of both type 4 and type 6 is added once. Three separate calls would add it twice.
        resultList.addAll(getEffectLandmarkSegments(4, 5, 6));
        resultList.addAll(skinToneEditSegmentList);
        resultList.addAll(smoothBodyEditSegmentList);
        return resultList;
    }


    /**
     * Empties all 27 lists in place. The pool is one shared instance, so segments otherwise stay
     * until they are deleted, recovered over or cleared. Lists handed out earlier by the getters
     * become empty as well.
     */
    public synchronized void clear() {
        faceEditSegmentList.clear();
        beautyEditSegmentList.clear();
        slimEditSegmentList.clear();
        shrinkEditSegmentList.clear();
        stretchEditSegmentList.clear();
        legsSlimEditSegmentList.clear();
        stereoEditSegmentList.clear();
        necksEditSegmentList.clear();
        buttsEditSegmentList.clear();
        boobsEditSegmentList.clear();
        bellyEditSegmentList.clear();
        effectEditSegmentList.clear();
        skinToneEditSegmentList.clear();
        freeStretchEditSegmentList.clear();
        slimFaceEditSegmentList.clear();
        filterEditSegmentList.clear();
        toneEditSegmentList.clear();
        smoothBodyEditSegmentList.clear();
        cosmeticEditSegmentList.clear();
        bodyAllEditSegmentList.clear();
        faceMagicEditSegmentList.clear();
        bodyMagicEditSegmentList.clear();
        curveToneEditSegmentList.clear();
        hslEditSegmentList.clear();
        grainEditSegmentList.clear();
        splitToneEditSegmentList.clear();
        plumpEditSegmentList.clear();
    }

    private synchronized <T extends BaseEditInfo> boolean hasSegment(List<EditSegment<T>> segmentList, long time) {
        // The loop alone would already return false for an empty list, so this early return only
        // skips setting up the loop.
        if (segmentList.size() == 0) {
            return false;
        }
        // Scanning from the end meets newer segments first, but any hit returns true at once, so
        // the scan direction does not change the result. No editInfo or target check is made.
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time)) {
                return true;
            }
        }
        return false;
    }

    // Collects effect segments that have a layer using one of the given landmark types.
    private synchronized List<EditSegment> getEffectLandmarkSegments(int... landmarkTypes) {
        // Presized to the effect list's length, which is the largest possible result because each
        // segment is added at most once.
        List<EditSegment> list = new ArrayList<>(effectEditSegmentList.size());
        for (EditSegment<EffectEditInfo> segment : effectEditSegmentList) {
            EffectEditInfo editInfo = segment.editInfo;
            // A segment without an editInfo or an effectBean has no layers to test, so it is
            // skipped rather than treated as a match.
            if (editInfo == null) {
                continue;
            }
            if (editInfo.effectBean == null) {
                continue;
            }
            // has carries a match out of the three nested loops. The inner break leaves only the
            // landmark-type loop, and the two checks below leave the layer and flavor loops, so a
            // segment with several matching layers is still added once. Example: with landmark
            // types 4, 5 and 6, a segment whose first flavor has layers of type 5 and 6 is added
            // by the type-5 layer, and its remaining layers and flavors are never visited.
            boolean has = false;
            for (EffectFlavor flavor : editInfo.effectBean.flavors) {
                for (EffectLayer layer : flavor.layers) {
                    for (int landmarkType : landmarkTypes) {
                        if (layer.landmarkType == landmarkType) {
                            list.add(segment);
                            has = true;
                            break;
                        }
                    }
                    if (has) {
                        break;
                    }
                }
                if (has) {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Fills outSegmentList with at most one segment per targetIndex among those covering time,
     * taking the most recently added. Segments with a null editInfo are skipped.
     */
    private synchronized <T extends BaseEditInfo> void getSegmentInfo(List<EditSegment<T>> segmentList, List<EditSegment<T>> outSegmentList, long time) {
        // Clearing first means results from an earlier call never survive, and the duplicate check
        // below compares only against segments found in this call.
        outSegmentList.clear();
        if (segmentList.size() == 0) {
            return;
        }
        // Walking from the end meets the newest covering segment for each target first and keeps
        // it. Example: segments added as A (target 0), B (target 1), C (target 0), all covering
        // time, are visited as C, B, A; C and B are kept, and A is dropped because target 0 is
        // already taken, giving [C, B].
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time)) {
                // A segment without an editInfo has no targetIndex to group on, so it never enters
                // the result, even when it covers time.
                if (segment.editInfo != null) {
                    boolean exist = false;
                    for (int k = 0; k < outSegmentList.size(); k++) {
                        EditSegment<T> existingSegment = outSegmentList.get(k);
                        // existingSegment.editInfo is never null here. The output is cleared on entry,
                        // and this loop only adds segments whose editInfo is non-null.
                        if (existingSegment.editInfo.targetIndex == segment.editInfo.targetIndex) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        // Adding only when no entry for this target exists, rather than replacing
                        // one, is what lets the first segment seen, the newest, win.
                        outSegmentList.add(segment);
                    }
                }
            }
        }
    }

    private synchronized <T extends BaseEditInfo> void getEditInfo(List<EditSegment<T>> segmentList, List<T> editInfoList, long time) {
        // Cleared on entry, so callers can pass the same list on every call without old infos
        // leaking into the next result.
        editInfoList.clear();
        if (segmentList.size() == 0) {
            return;
        }
        // Example at time 90, with segments added as A (target 0, 0 to 100), B (target 1, 50 to
        // 150) and C (target 0, 80 to 200), all three covering 90: the walk visits C, B, A,
        // outputs C's info and then B's, and skips A because an info for target 0 is already
        // present.
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time)) {
                if (segment.editInfo != null) {
                    boolean exist = false;
                    for (int k = 0; k < editInfoList.size(); k++) {
                        T editInfoExist = editInfoList.get(k);
                        // Every entry in editInfoList was added by this loop after a null check,
                        // so editInfoExist is never null. Comparing targetIndex alone means two
                        // different infos for one target never both appear.
                        if (editInfoExist.targetIndex == segment.editInfo.targetIndex) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        editInfoList.add(segment.editInfo);
                    }
                }
            }
        }
    }

    /**
     * Every public getAll wrapper uses this overload, which always clears the caller's list before
     * filling it.
     */
    private synchronized <T extends BaseEditInfo> void getAllEditInfo(List<EditSegment<T>> segmentList, List<T> editInfoList, long time) {
        getAllEditInfo(segmentList, editInfoList, time, true);
    }

    /**
     * With clear false the results are appended after whatever the caller already put in
     * editInfoList. No grouping by targetIndex is done: with A, B and C from the getEditInfo
     * example at time 90, the output holds the infos of C, B and A in that order.
     */
    private synchronized <T extends BaseEditInfo> void getAllEditInfo(List<EditSegment<T>> segmentList, List<T> editInfoList, long time, boolean clear) {
        if (clear) {
            editInfoList.clear();
        }
        if (segmentList.size() == 0) {
            return;
        }
        // Going backward puts the newest covering info first. Each covering segment with a
        // non-null editInfo contributes exactly one entry.
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time)) {
                T editInfo = segment.editInfo;
                if (editInfo != null) {
                    editInfoList.add(editInfo);
                }
            }
        }
    }

    private synchronized <T extends BaseEditInfo> void findTimePeriodSegment(List<EditSegment<T>> segmentList, List<EditSegment<T>> effectEditSegments, long startTime, long endTime) {
        effectEditSegments.clear();
        // No empty check is needed here, because an empty list simply skips the loop. Both
        // conditions must hold for a segment to be copied, and the output is newest first with no
        // grouping by target.
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.withinPeriod(startTime, endTime) && segment.editInfo != null) {
                effectEditSegments.add(segment);
            }
        }
    }

    /**
     * The pool is built only when getInstance first reads this holder's field. The private holder
     * constructor keeps the holder itself from being instantiated.
     */
    public static class InstanceHolder {
        private static final SegmentPool instance = new SegmentPool();

        private InstanceHolder() {
        }
    }

    /**
     * targetIndex is compared against editInfo.targetIndex. Returns null when no segment with a non-null
     * editInfo matches both target and time.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findContainTimeSegment(List<EditSegment<T>> segmentList, long time, int targetIndex) {
        EditSegment<T> resultSegment = null;
        // The loop goes forward and overwrites resultSegment on every match without stopping, so
        // the last match in list order wins. That is the newest segment unless a recover call
        // supplied some other order.
        for (EditSegment<T> segment : segmentList) {
            // The null test comes first, so targetIndex is never read from a segment that has no
            // editInfo.
            if (segment.editInfo != null && segment.editInfo.targetIndex == targetIndex && segment.timeWithin(time)) {
                resultSegment = segment;
            }
        }
        return resultSegment;
    }

    private synchronized <T extends BaseEditInfo> EditSegment<T> findContainTimeSegment(List<EditSegment<T>> segmentList, long time) {
        EditSegment<T> resultSegment = null;
        // This applies the same last-match rule as the targeted overload, but any target
        // qualifies, so segments for different targets compete and the last covering one in list
        // order is returned.
        for (EditSegment<T> segment : segmentList) {
            if (segment.editInfo != null && segment.timeWithin(time)) {
                resultSegment = segment;
            }
        }
        return resultSegment;
    }

    /**
     * Among segments whose editInfo targets targetIndex, returns the one with the smallest startTime
     * strictly after time. Returns null when none qualifies. Segments with a null editInfo are
     * never candidates.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findNextSegment(List<EditSegment<T>> segmentList, long time, int targetIndex) {
        EditSegment<T> resultSegment = null;
        // -1 marks that nothing has been chosen yet. A chosen start must be greater than time, so
        // when time is -1 or more, a real start can never be mistaken for this marker.
        long nearestTime = -1;
        for (EditSegment<T> segment : segmentList) {
            if (segment.editInfo == null || segment.editInfo.targetIndex != targetIndex) {
                continue;
            }
            // Example with time 100 and matching starts 300, 150, 150 in list order: 300 is taken
            // first because nothing is chosen yet, 150 replaces it as smaller, and the second 150
            // is not smaller, so on a tie the earlier segment in list order is kept.
            if (segment.startTime > time && (nearestTime > segment.startTime || nearestTime == -1)) {
                resultSegment = segment;
                nearestTime = segment.startTime;
            }
        }
        return resultSegment;
    }

    private synchronized <T extends BaseEditInfo> List<Integer> findTargetSegmentsId(List<EditSegment<T>> segmentList, int targetIndex) {
        // Presized to the full list length, the largest possible result, which happens when
        // targetIndex is -1.
        List<Integer> segmentListTmp = new ArrayList<>(segmentList.size());
        for (EditSegment<T> segment : segmentList) {
            // With -1 every segment counts, even with a null editInfo. Otherwise a segment needs a
            // non-null editInfo with a matching targetIndex. Example: ids 7 (target 0), 8 (null
            // editInfo) and 9 (target 1) give [7, 8, 9] for -1, [7] for 0 and [9] for 1.
            if (targetIndex == -1) {
                segmentListTmp.add(segment.id);
            } else if (segment.editInfo != null && segment.editInfo.targetIndex == targetIndex) {
                segmentListTmp.add(segment.id);
            }
        }
        return segmentListTmp;
    }

    private synchronized <T extends BaseEditInfo> List<EditSegment<T>> findTargetSegments(List<EditSegment<T>> segmentList, int targetIndex) {
        // Uses the same filter as findTargetSegmentsId but collects the segments themselves into a
        // new list in list order. The segment objects stay shared with the pool.
        List<EditSegment<T>> segmentListTmp = new ArrayList<>(segmentList.size());
        for (EditSegment<T> segment : segmentList) {
            if (targetIndex == -1) {
                segmentListTmp.add(segment);
            } else if (segment.editInfo != null && segment.editInfo.targetIndex == targetIndex) {
                segmentListTmp.add(segment);
            }
        }
        return segmentListTmp;
    }

    private synchronized <T extends BaseEditInfo> EditSegment<T> findSegmentById(List<EditSegment<T>> segmentList, int id) {
        EditSegment<T> resultSegment = null;
        for (EditSegment<T> segment : segmentList) {
            // Stopping at the first match means that when two segments share an id, the earlier
            // one in list order is returned.
            if (id == segment.id) {
                resultSegment = segment;
                break;
            }
        }
        return resultSegment;
    }

    private synchronized <T extends BaseEditInfo> EditSegment<T> deleteSegmentById(List<EditSegment<T>> segmentList, int id) {
        EditSegment<T> resultSegment = null;
        // An explicit iterator is used so the matched element can be dropped with iterator.remove,
        // which removes the element just returned without a second search by value or index.
        Iterator<EditSegment<T>> iterator = segmentList.iterator();
        while (iterator.hasNext()) {
            EditSegment<T> next = iterator.next();
            if (id == next.id) {
                resultSegment = next;
                iterator.remove();
                // Stopping after the first removal leaves any later segments with the same id in
                // the list, so a repeated delete call would reach the next one.
                break;
            }
        }
        return resultSegment;
    }

}
