/*
 * Keeps one shared registry of image edit rounds, with a separate ordered list for each kind of
 * edit. Each entry is an EditRound tagged with an int id and carrying an editInfo payload. Callers
 * get the single instance from getInstance. They append rounds with the add methods, look them up
 * or remove them by id with the find, get-info and delete methods, and empty one list or all of
 * them with the clear methods. Every add, clear, find, delete and info method is synchronized on
 * the instance and hands its list to the private helpers below, which scan linearly from the
 * oldest round. The plain list getters return the live lists without taking that lock.
 */
package com.weltetec.xt.model.image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RoundPool {
    /**
     * Each list keeps rounds in the order they were added. This face list, like most here, is a
     * LinkedList, so add appends at the tail and iterator removal in deleteRoundById unlinks one
     * node without shifting the others.
     */
    private final List<EditRound<RoundFaceInfo>> faceEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBeautyInfo>> beautyEditRoundList = new LinkedList<>();
    /**
     * Slim rounds live only here; the shrink, stretch and freeStretch lists are separate, so an id
     * used in one of them never matches a lookup in this one.
     */
    private final List<EditRound<RoundSlimInfo>> slimEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStretchInfo>> stretchEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundLegsInfo>> legsEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundShrinkInfo>> shrinkEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundReshapeInfo>> reshapeEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStereoInfo>> stereoEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBoobInfo>> boobEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundButtInfo>> buttEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundNeckInfo>> neckEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundMattInfo>> mattEditRoundList = new LinkedList<>();
    /**
     * Highlight and matt rounds sit in two lists of their own, so clearing one leaves the other as
     * it was.
     */
    private final List<EditRound<RoundHighlightInfo>> highlightEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundTeethInfo>> teethEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundSmoothInfo>> smoothEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundWrinkleInfo>> wrinkleEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundToneInfo>> toneEditRoundList = new LinkedList<>();
    /**
     * Holds RoundToneInfo rounds like toneEditRoundList, but it is a separate list reached only
     * through the Selective methods. A round added with addSelectiveRound is never seen by
     * findToneRound or deleteToneRound, and the reverse also holds.
     */
    private final List<EditRound<RoundToneInfo>> selectiveEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundFilterInfo>> filterEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundAcneInfo>> acneEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundEyesInfo>> eyesEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundEvenInfo>> evenEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBellyInfo>> bellyEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundEffectInfo>> effectEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStickerInfo>> stickerEditRoundList = new LinkedList<>();
    /**
     * Shares the RoundStickerInfo element type with stickerEditRoundList yet is kept apart. A
     * tattoo round and a sticker round with the same id do not collide, because each lookup scans
     * only its own list.
     */
    private final List<EditRound<RoundStickerInfo>> tattooEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBlurInfo>> blurEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundCropInfo>> cropEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundTextureInfo>> textureEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStraightInfo>> straightEditRoundList = new LinkedList<>();
    /**
     * Field name lacks the Edit part of its neighbours, but addFreeStretchRound,
     * findFreeStretchRound, deleteFreeStretchRound, getRoundFreeStretchInfo and
     * clearFreeStretchRound all act on this list.
     */
    private final List<EditRound<RoundFreeStretchInfo>> freeStretchRoundList = new LinkedList<>();
    private final List<EditRound<RoundArmsInfo>> armsEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundCosmeticInfo>> cosmeticEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundSmoothBodyInfo>> smoothBodyEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundSkinToneInfo>> skinToneEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundPMHairInfo>> pmHairEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBodyAllInfo>> bodyAllEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundFaceMagicInfo>> faceMagicEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBodyMagicInfo>> bodyMagicEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundEnhanceInfo>> enhanceEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundPointDragInfo>> pointDragEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundGrainInfo>> grainEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundSideFaceInfo>> sideFaceEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundHSLInfo>> hslEditRoundList = new LinkedList<>();
    /**
     * The only ArrayList among the lists. Indexed get is constant time here, while an iterator
     * remove in deleteRoundById shifts every later element one slot toward the front.
     */
    private final List<EditRound<RoundSplitToneInfo>> splitToneEditRoundList = new ArrayList<>();
    private final List<EditRound<RoundCurveToneInfo>> curveToneEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundCartoonInfo>> cartoonEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundPlumpInfo>> plumpEditRoundList = new LinkedList<>();

    /**
     * Backs the methods named MakeupBrush, from addMakeupBrushRound to
     * getMakeupBrushEditRoundList, and is emptied by clearMakeupBrushRound or by clear.
     */
    private final List<EditRound<RoundMakeupBrushInfo>> makeupEditRoundList = new LinkedList<>();
    /**
     * Remove rounds go here and patch rounds go to the next list; each has its own add, find,
     * delete and clear methods, and neither sees the other's ids.
     */
    private final List<EditRound<RoundRemoveInfo>> removeEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundPatchInfo>> patchEditRoundList = new LinkedList<>();

    /**
     * Private, so no code outside this class can build a second pool. All lists start empty and
     * fill only through the add methods or through the live lists the getters hand out.
     */
    private RoundPool() {

    }

    /**
     * Lazy holder: the JVM initialises this class, and so builds the instance, on the first call
     * to getInstance. Class initialisation runs exactly once even when threads race on that first
     * call, so no lock or volatile field is needed. The class is public, but its field and
     * constructor are private.
     */
    public static class InstanceHolder {
        private static final RoundPool instance = new RoundPool();

        /**
         * Never called; the holder exists only to carry its static field.
         */
        private InstanceHolder() {
        }
    }

    /**
     * Returns the same RoundPool on every call. Rounds added by one caller are seen by all others,
     * and a clear through this instance wipes them for every user.
     */
    public static RoundPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Appends to the tail without checking the id or whether the round is null. Two rounds with
     * the same id can coexist, and find and delete then act on the one added first.
     */
    public synchronized void addBeautyRound(EditRound<RoundBeautyInfo> round) {
        beautyEditRoundList.add(round);
    }

    /**
     * Filter rounds keep arrival order: adding ids 4 then 2 makes getFilterRoundList return [4,
     * 2].
     */
    public synchronized void addFilterRound(EditRound<RoundFilterInfo> round) {
        filterEditRoundList.add(round);
    }

    /**
     * Takes the pool lock. An add racing with clearSmoothRound either lands before the clear and
     * is wiped, or lands after and survives; it is never half applied.
     */
    public synchronized void addSmoothRound(EditRound<RoundSmoothInfo> round) {
        smoothEditRoundList.add(round);
    }

    /**
     * The face round becomes visible at once to findFaceRound, getRoundFaceInfo and anyone holding
     * the list from getFaceRoundList.
     */
    public synchronized void addFaceRound(EditRound<RoundFaceInfo> round) {
        faceEditRoundList.add(round);
    }

    /**
     * Adding the same EditRound object twice stores two references to it; one deleteWrinkleRound
     * call removes only the first and leaves the other in place.
     */
    public synchronized void addWrinkleRound(EditRound<RoundWrinkleInfo> round) {
        wrinkleEditRoundList.add(round);
    }

    /**
     * Removes and returns the first smooth round whose id matches. Returns null when no round has
     * that id, so callers can tell a missing id from a successful removal.
     */
    public synchronized EditRound<RoundSmoothInfo> deleteSmoothRound(int id) {
        return deleteRoundById(smoothEditRoundList, id);
    }

    /**
     * Example: face ids [3, 7, 3]. deleteFaceRound(3) removes the first entry and returns it,
     * leaving [7, 3], so a second call is needed to drop the other round with id 3.
     */
    public synchronized EditRound<RoundFaceInfo> deleteFaceRound(int id) {
        return deleteRoundById(faceEditRoundList, id);
    }

    /**
     * Hands out the live list, not a copy, and takes no lock. Changes the caller makes to it alter
     * the pool directly and are seen by every later find, delete and clear.
     */
    public List<EditRound<RoundBeautyInfo>> getBeautyRoundList() {
        return beautyEditRoundList;
    }

    /**
     * Same live-list contract as getBeautyRoundList: walking the returned list is not covered by
     * the pool's lock, while the synchronized methods may be adding to or removing from it.
     */
    public List<EditRound<RoundSmoothInfo>> getSmoothEditRoundList() {
        return smoothEditRoundList;
    }

    /**
     * This is the list that findFaceRound and getRoundFaceInfo scan, so an element the caller
     * removes through it can no longer be found by id.
     */
    public List<EditRound<RoundFaceInfo>> getFaceRoundList() {
        return faceEditRoundList;
    }

    /**
     * Looks up the round by id and unwraps editInfo. The result is null both when no face round
     * has the id and when the matching round's editInfo is null, so a null alone does not show the
     * id is absent.
     */
    public synchronized RoundFaceInfo getRoundFaceInfo(int id) {
        EditRound<RoundFaceInfo> round = findRoundById(faceEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Returns the payload object stored in the round, so changes the caller makes to the returned
     * RoundSmoothInfo also show in the stored round.
     */
    public synchronized RoundSmoothInfo getRoundSmoothInfo(int id) {
        EditRound<RoundSmoothInfo> round = findRoundById(smoothEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * With duplicate ids, returns the editInfo of the beauty round added earliest with that id.
     */
    public synchronized RoundBeautyInfo getRoundBeautyInfo(int id) {
        EditRound<RoundBeautyInfo> round = findRoundById(beautyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Returns the round itself rather than its payload, giving the caller both id and editInfo, or
     * null when absent. Unlike deleteFaceRound it leaves the list unchanged.
     */
    public synchronized EditRound<RoundFaceInfo> findFaceRound(int id) {
        return findRoundById(faceEditRoundList, id);
    }

    public synchronized EditRound<RoundBeautyInfo> findBeautyRound(int id) {
        return findRoundById(beautyEditRoundList, id);
    }

    /**
     * Empties only the smooth list and leaves the other lists as they are; clear empties all of
     * them in one locked step.
     */
    public synchronized void clearSmoothRound() {
        smoothEditRoundList.clear();
    }

    /**
     * Afterwards findFaceRound and getRoundFaceInfo return null for every id until new face rounds
     * are added.
     */
    public synchronized void clearFaceRound() {
        faceEditRoundList.clear();
    }

    /**
     * Drops the pool's references only; a round a caller already got from findBeautyRound or
     * getBeautyRoundList stays usable by that caller.
     */
    public synchronized void clearBeautyRound() {
        beautyEditRoundList.clear();
    }

    public synchronized void clearWrinkleRound() {
        wrinkleEditRoundList.clear();
    }

    /**
     * Live wrinkle list: deleteWrinkleRound and clearWrinkleRound change the same object the
     * caller holds.
     */
    public List<EditRound<RoundWrinkleInfo>> getWrinkleEditRoundList() {
        return wrinkleEditRoundList;
    }

    public synchronized EditRound<RoundWrinkleInfo> findWrinkleRound(int id) {
        return findRoundById(wrinkleEditRoundList, id);
    }

    /**
     * Example: wrinkle rounds with ids [2, 5], where id 5 carries info w. getRoundWrinkleInfo(5)
     * returns w and getRoundWrinkleInfo(8) returns null.
     */
    public synchronized RoundWrinkleInfo getRoundWrinkleInfo(int id) {
        EditRound<RoundWrinkleInfo> round = findRoundById(wrinkleEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundWrinkleInfo> deleteWrinkleRound(int id) {
        return deleteRoundById(wrinkleEditRoundList, id);
    }

    /**
     * Tone rounds go only to toneEditRoundList; selective rounds of the same type are added
     * through addSelectiveRound instead.
     */
    public synchronized void addToneRound(EditRound<RoundToneInfo> round) {
        toneEditRoundList.add(round);
    }

    /**
     * Stores into makeupEditRoundList, the one list that every MakeupBrush method reads or
     * changes.
     */
    public synchronized void addMakeupBrushRound(EditRound<RoundMakeupBrushInfo> round) {
        makeupEditRoundList.add(round);
    }

    public synchronized void clearMakeupBrushRound() {
        makeupEditRoundList.clear();
    }

    public synchronized EditRound<RoundMakeupBrushInfo> findMakeupBrushRound(int id) {
        return findRoundById(makeupEditRoundList, id);
    }

    /**
     * Example: tone ids [5, 9, 5]. deleteToneRound(9) returns the middle round and leaves [5, 5];
     * deleteToneRound(1) returns null and changes nothing.
     */
    public synchronized EditRound<RoundToneInfo> deleteToneRound(int id) {
        return deleteRoundById(toneEditRoundList, id);
    }

    public synchronized EditRound<RoundToneInfo> findToneRound(int id) {
        return findRoundById(toneEditRoundList, id);
    }

    public synchronized EditRound<RoundMakeupBrushInfo> deleteMakeupBrushRound(int id) {
        return deleteRoundById(makeupEditRoundList, id);
    }

    public synchronized RoundToneInfo getRoundToneInfo(int id) {
        EditRound<RoundToneInfo> round = findRoundById(toneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Reads from makeupEditRoundList; the result is null for an unknown id or a round whose
     * editInfo is null.
     */
    public synchronized RoundMakeupBrushInfo getRoundMakeupBrushInfo(int id) {
        EditRound<RoundMakeupBrushInfo> round = findRoundById(makeupEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Clears tone rounds only; selectiveEditRoundList holds the same element type but is left
     * untouched.
     */
    public synchronized void clearToneRound() {
        toneEditRoundList.clear();
    }

    public synchronized void clearFilterRound() {
        filterEditRoundList.clear();
    }

    /**
     * Adds only to removeEditRoundList; patch rounds are added with addPatchRound.
     */
    public synchronized void addRemoveRound(EditRound<RoundRemoveInfo> round) {
        removeEditRoundList.add(round);
    }

    public synchronized void addSlimRound(EditRound<RoundSlimInfo> round) {
        slimEditRoundList.add(round);
    }

    /**
     * Scans filter rounds from the oldest, and the first id match ends the search.
     */
    public synchronized EditRound<RoundFilterInfo> findFilterRound(int id) {
        return findRoundById(filterEditRoundList, id);
    }

    public synchronized void clearRemoveRound() {
        removeEditRoundList.clear();
    }

    public synchronized void clearSlimRound() {
        slimEditRoundList.clear();
    }

    public synchronized RoundFilterInfo getRoundFilterInfo(int id) {
        EditRound<RoundFilterInfo> round = findRoundById(filterEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Returns the removed round so the caller can keep or restore it. Putting it back with
     * addRemoveRound places it at the tail, not at its former position.
     */
    public synchronized EditRound<RoundRemoveInfo> deleteRemoveRound(int id) {
        return deleteRoundById(removeEditRoundList, id);
    }

    public synchronized EditRound<RoundSlimInfo> deleteSlimRound(int id) {
        return deleteRoundById(slimEditRoundList, id);
    }

    public List<EditRound<RoundRemoveInfo>> getRemoveRoundList() {
        return removeEditRoundList;
    }

    public synchronized EditRound<RoundFilterInfo> deleteFilterRound(int id) {
        return deleteRoundById(filterEditRoundList, id);
    }

    /**
     * Scans stretch rounds only; free stretch rounds with the same id are in freeStretchRoundList
     * and stay where they are.
     */
    public synchronized EditRound<RoundStretchInfo> deleteStretchRound(int id) {
        return deleteRoundById(stretchEditRoundList, id);
    }

    public synchronized RoundRemoveInfo getRoundRemoveInfo(int id) {
        EditRound<RoundRemoveInfo> round = findRoundById(removeEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundSlimInfo getRoundSlimInfo(int id) {
        EditRound<RoundSlimInfo> round = findRoundById(slimEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void clearStretchRound() {
        stretchEditRoundList.clear();
    }

    /**
     * The tone list returned here holds no selective rounds; getSelectiveRoundList returns those.
     */
    public List<EditRound<RoundToneInfo>> getToneRoundList() {
        return toneEditRoundList;
    }

    /**
     * Returns makeupEditRoundList under the MakeupBrush name, live and without the lock.
     */
    public List<EditRound<RoundMakeupBrushInfo>> getMakeupBrushEditRoundList() {
        return makeupEditRoundList;
    }

    public synchronized EditRound<RoundSlimInfo> findSlimRound(int id) {
        return findRoundById(slimEditRoundList, id);
    }

    public synchronized EditRound<RoundStretchInfo> findStretchRound(int id) {
        return findRoundById(stretchEditRoundList, id);
    }

    public List<EditRound<RoundSlimInfo>> getSlimRoundList() {
        return slimEditRoundList;
    }

    /**
     * Highlight rounds are appended with no id check, like the other kinds.
     */
    public synchronized void addHighlightRound(EditRound<RoundHighlightInfo> round) {
        highlightEditRoundList.add(round);
    }

    public synchronized void clearHighlightRound() {
        highlightEditRoundList.clear();
    }

    public synchronized void addMattRound(EditRound<RoundMattInfo> round) {
        mattEditRoundList.add(round);
    }

    public synchronized void clearMattRound() {
        mattEditRoundList.clear();
    }

    public synchronized void addTeethRound(EditRound<RoundTeethInfo> round) {
        teethEditRoundList.add(round);
    }

    public synchronized void addNeckRound(EditRound<RoundNeckInfo> round) {
        neckEditRoundList.add(round);
    }

    /**
     * Null both when no highlight round has the id and when the match carries no editInfo.
     */
    public synchronized RoundHighlightInfo getRoundHighlightInfo(int id) {
        EditRound<RoundHighlightInfo> round = findRoundById(highlightEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundNeckInfo getRoundNeckInfo(int id) {
        EditRound<RoundNeckInfo> round = findRoundById(neckEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundHighlightInfo> findHighlightRound(int id) {
        return findRoundById(highlightEditRoundList, id);
    }

    public synchronized RoundTeethInfo getRoundTeethInfo(int id) {
        EditRound<RoundTeethInfo> round = findRoundById(teethEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundMattInfo getRoundMattInfo(int id) {
        EditRound<RoundMattInfo> round = findRoundById(mattEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundMattInfo> findMattRound(int id) {
        return findRoundById(mattEditRoundList, id);
    }

    public synchronized EditRound<RoundNeckInfo> findNeckRound(int id) {
        return findRoundById(neckEditRoundList, id);
    }

    public synchronized EditRound<RoundTeethInfo> findTeethRound(int id) {
        return findRoundById(teethEditRoundList, id);
    }

    /**
     * Acne rounds keep arrival order, so getAcneRoundList lists them oldest first.
     */
    public synchronized void addAcneRound(EditRound<RoundAcneInfo> round) {
        acneEditRoundList.add(round);
    }

    public synchronized void addEyesRound(EditRound<RoundEyesInfo> round) {
        eyesEditRoundList.add(round);
    }

    public synchronized void clearAcneRound() {
        acneEditRoundList.clear();
    }

    public synchronized void clearEyesRound() {
        eyesEditRoundList.clear();
    }

    public synchronized EditRound<RoundAcneInfo> findAcneRound(int id) {
        return findRoundById(acneEditRoundList, id);
    }

    public synchronized EditRound<RoundEyesInfo> findEyesRound(int id) {
        return findRoundById(eyesEditRoundList, id);
    }

    public synchronized RoundAcneInfo getRoundAcneInfo(int id) {
        EditRound<RoundAcneInfo> round = findRoundById(acneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundEyesInfo getRoundEyesInfo(int id) {
        EditRound<RoundEyesInfo> round = findRoundById(eyesEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Live acne list; clearAcneRound empties this same object.
     */
    public List<EditRound<RoundAcneInfo>> getAcneRoundList() {
        return acneEditRoundList;
    }

    public List<EditRound<RoundEyesInfo>> getEyesRoundList() {
        return eyesEditRoundList;
    }

    public synchronized EditRound<RoundAcneInfo> deleteAcneRound(int id) {
        return deleteRoundById(acneEditRoundList, id);
    }

    public synchronized EditRound<RoundEyesInfo> deleteEyesRound(int id) {
        return deleteRoundById(eyesEditRoundList, id);
    }

    /**
     * Deletes from the patch list that addPatchRound fills; remove rounds with the same id are
     * untouched.
     */
    public synchronized EditRound<RoundPatchInfo> deletePatchRound(int id) {
        return deleteRoundById(patchEditRoundList, id);
    }

    /**
     * Leg rounds are appended at the tail; deleteLegsRound later removes only the first with a
     * given id.
     */
    public synchronized void addLegsRound(EditRound<RoundLegsInfo> round) {
        legsEditRoundList.add(round);
    }

    public synchronized void addButtRound(EditRound<RoundButtInfo> round) {
        buttEditRoundList.add(round);
    }

    public synchronized void addStereoRound(EditRound<RoundStereoInfo> round) {
        stereoEditRoundList.add(round);
    }

    public synchronized void addBoobRound(EditRound<RoundBoobInfo> round) {
        boobEditRoundList.add(round);
    }

    public synchronized void addShrinkRound(EditRound<RoundShrinkInfo> round) {
        shrinkEditRoundList.add(round);
    }

    public synchronized void addReshapeRound(EditRound<RoundReshapeInfo> round) {
        reshapeEditRoundList.add(round);
    }

    /**
     * Unwraps the legs round found by id; a round added without editInfo reads as null here.
     */
    public synchronized RoundLegsInfo getRoundLegsInfo(int id) {
        EditRound<RoundLegsInfo> round = findRoundById(legsEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundLegsInfo> findLegsRound(int id) {
        return findRoundById(legsEditRoundList, id);
    }

    public synchronized RoundButtInfo getRoundButtInfo(int id) {
        EditRound<RoundButtInfo> round = findRoundById(buttEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundStereoInfo getRoundStereoInfo(int id) {
        EditRound<RoundStereoInfo> round = findRoundById(stereoEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundBoobInfo getRoundBoobInfo(int id) {
        EditRound<RoundBoobInfo> round = findRoundById(boobEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundShrinkInfo getRoundShrinkInfo(int id) {
        EditRound<RoundShrinkInfo> round = findRoundById(shrinkEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundReshapeInfo getRoundReshapeInfo(int id) {
        EditRound<RoundReshapeInfo> round = findRoundById(reshapeEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundReshapeInfo> findReshapeRound(int id) {
        return findRoundById(reshapeEditRoundList, id);
    }

    public synchronized EditRound<RoundShrinkInfo> findShrinkRound(int id) {
        return findRoundById(shrinkEditRoundList, id);
    }

    public synchronized EditRound<RoundBoobInfo> findBoobRound(int id) {
        return findRoundById(boobEditRoundList, id);
    }

    public synchronized EditRound<RoundStereoInfo> findStereoRound(int id) {
        return findRoundById(stereoEditRoundList, id);
    }

    public synchronized EditRound<RoundButtInfo> findButtRound(int id) {
        return findRoundById(buttEditRoundList, id);
    }

    /**
     * Returns filter rounds oldest first, as the same live list that addFilterRound appends to.
     */
    public List<EditRound<RoundFilterInfo>> getFilterRoundList() {
        return filterEditRoundList;
    }

    public List<EditRound<RoundStretchInfo>> getStretchRoundList() {
        return stretchEditRoundList;
    }

    public List<EditRound<RoundLegsInfo>> getLegsRoundList() {
        return legsEditRoundList;
    }

    public List<EditRound<RoundReshapeInfo>> getReshapeRoundList() {
        return reshapeEditRoundList;
    }

    /**
     * Returns the live shrink list under the same contract as the other list getters.
     */
    public List<EditRound<RoundShrinkInfo>> getShrinkEditList() {
        return shrinkEditRoundList;
    }

    public List<EditRound<RoundStereoInfo>> getStereoRoundList() {
        return stereoEditRoundList;
    }

    public List<EditRound<RoundBoobInfo>> getBoobEditRoundList() {
        return boobEditRoundList;
    }

    public List<EditRound<RoundButtInfo>> getButtEditRoundList() {
        return buttEditRoundList;
    }

    public List<EditRound<RoundNeckInfo>> getNeckEditRoundList() {
        return neckEditRoundList;
    }

    public List<EditRound<RoundMattInfo>> getMattEditRoundList() {
        return mattEditRoundList;
    }

    public List<EditRound<RoundHighlightInfo>> getHighlightEditRoundList() {
        return highlightEditRoundList;
    }

    public List<EditRound<RoundTeethInfo>> getTeethEditRoundList() {
        return teethEditRoundList;
    }

    /**
     * Selective rounds only; tone rounds come from getToneRoundList.
     */
    public List<EditRound<RoundToneInfo>> getSelectiveRoundList() {
        return selectiveEditRoundList;
    }

    public List<EditRound<RoundEvenInfo>> getEvenEditRoundList() {
        return evenEditRoundList;
    }

    public List<EditRound<RoundBellyInfo>> getBellyRoundList() {
        return bellyEditRoundList;
    }

    /**
     * Live patch list, shared with addPatchRound, deletePatchRound and clearPatchRound.
     */
    public List<EditRound<RoundPatchInfo>> getPatchRoundList() {
        return patchEditRoundList;
    }

    public List<EditRound<RoundEffectInfo>> getEffectRoundList() {
        return effectEditRoundList;
    }

    public List<EditRound<RoundStickerInfo>> getStickerEditRoundList() {
        return stickerEditRoundList;
    }

    /**
     * Live tattoo list. Its elements share RoundStickerInfo with the sticker list from
     * getStickerEditRoundList, but they are separate entries.
     */
    public List<EditRound<RoundStickerInfo>> getTattooEditRoundList() {
        return tattooEditRoundList;
    }

    public List<EditRound<RoundBlurInfo>> getBlurEditRoundList() {
        return blurEditRoundList;
    }

    public List<EditRound<RoundCropInfo>> getCropEditRoundList() {
        return cropEditRoundList;
    }

    public List<EditRound<RoundTextureInfo>> getTextureEditRoundList() {
        return textureEditRoundList;
    }

    public List<EditRound<RoundStraightInfo>> getStraightEditRoundList() {
        return straightEditRoundList;
    }

    /**
     * Returns freeStretchRoundList, the list every FreeStretch method acts on.
     */
    public List<EditRound<RoundFreeStretchInfo>> getFreeStretchEditRoundList() {
        return freeStretchRoundList;
    }

    public List<EditRound<RoundArmsInfo>> getArmsEditRoundList() {
        return armsEditRoundList;
    }

    public List<EditRound<RoundCosmeticInfo>> getCosmeticEditRoundList() {
        return cosmeticEditRoundList;
    }

    public List<EditRound<RoundSmoothBodyInfo>> getSmoothBodyEditRoundList() {
        return smoothBodyEditRoundList;
    }

    public List<EditRound<RoundSkinToneInfo>> getSkinToneRoundList() {
        return skinToneEditRoundList;
    }

    public List<EditRound<RoundPMHairInfo>> getPMHairRoundList() {
        return pmHairEditRoundList;
    }

    public List<EditRound<RoundBodyAllInfo>> getBodyAllRoundList() {
        return bodyAllEditRoundList;
    }

    public List<EditRound<RoundFaceMagicInfo>> getFaceMagicRoundList() {
        return faceMagicEditRoundList;
    }

    public List<EditRound<RoundBodyMagicInfo>> getBodyMagicRoundList() {
        return bodyMagicEditRoundList;
    }

    public List<EditRound<RoundEnhanceInfo>> getEnhanceRoundList() {
        return enhanceEditRoundList;
    }

    public List<EditRound<RoundPointDragInfo>> getPointDragEditRoundList() {
        return pointDragEditRoundList;
    }

    public List<EditRound<RoundGrainInfo>> getGrainRoundList() {
        return grainEditRoundList;
    }

    public List<EditRound<RoundSideFaceInfo>> getSideFaceEditRoundList() {
        return sideFaceEditRoundList;
    }

    public List<EditRound<RoundHSLInfo>> getHSLRoundList() {
        return hslEditRoundList;
    }

    /**
     * Returns the ArrayList-backed split tone list, where get by index is constant time, unlike on
     * the LinkedList-backed lists.
     */
    public List<EditRound<RoundSplitToneInfo>> getSplitToneEditRoundList() {
        return splitToneEditRoundList;
    }

    public List<EditRound<RoundCurveToneInfo>> getCurveToneEditRoundList() {
        return curveToneEditRoundList;
    }

    public List<EditRound<RoundCartoonInfo>> getCartoonEditRoundList() {
        return cartoonEditRoundList;
    }

    public List<EditRound<RoundPlumpInfo>> getPlumpEditRoundList() {
        return plumpEditRoundList;
    }

    /**
     * Empties the reshape rounds only; other body lists such as shrink and stretch keep theirs.
     */
    public synchronized void clearReshapeRound() {
        reshapeEditRoundList.clear();
    }

    public synchronized void clearShrinkRound() {
        shrinkEditRoundList.clear();
    }

    public synchronized void clearBoobRound() {
        boobEditRoundList.clear();
    }

    public synchronized void clearButtRound() {
        buttEditRoundList.clear();
    }

    public synchronized void clearStereoRound() {
        stereoEditRoundList.clear();
    }

    public synchronized void clearLegsRound() {
        legsEditRoundList.clear();
    }

    /**
     * Even rounds append at the tail and are returned oldest first by getEvenEditRoundList.
     */
    public synchronized void addEvenRound(EditRound<RoundEvenInfo> round) {
        evenEditRoundList.add(round);
    }

    public synchronized void addBellyRound(EditRound<RoundBellyInfo> round) {
        bellyEditRoundList.add(round);
    }

    public synchronized void addEffectRound(EditRound<RoundEffectInfo> round) {
        effectEditRoundList.add(round);
    }

    public synchronized void addStickerRound(EditRound<RoundStickerInfo> round) {
        stickerEditRoundList.add(round);
    }

    /**
     * Goes to the tattoo list even though its element type is the one addStickerRound takes.
     */
    public synchronized void addTattooRound(EditRound<RoundStickerInfo> round) {
        tattooEditRoundList.add(round);
    }

    public synchronized void addBlurRound(EditRound<RoundBlurInfo> round) {
        blurEditRoundList.add(round);
    }

    public synchronized void addCropRound(EditRound<RoundCropInfo> round) {
        cropEditRoundList.add(round);
    }

    public synchronized void clearEvenRound() {
        evenEditRoundList.clear();
    }

    public synchronized void clearBellyRound() {
        bellyEditRoundList.clear();
    }

    public synchronized void clearEffectRound() {
        effectEditRoundList.clear();
    }

    /**
     * Clears sticker rounds only; tattoo rounds of the same type stay.
     */
    public synchronized void clearStickerRound() {
        stickerEditRoundList.clear();
    }

    public synchronized void clearTattooRound() {
        tattooEditRoundList.clear();
    }

    public synchronized void clearBlurRound() {
        blurEditRoundList.clear();
    }

    public synchronized void addTextureRound(EditRound<RoundTextureInfo> round) {
        textureEditRoundList.add(round);
    }

    public synchronized void clearCropRound() {
        cropEditRoundList.clear();
    }

    public synchronized void clearTextureRound() {
        textureEditRoundList.clear();
    }

    /**
     * Same contract as the other add methods: tail append, no id or null check, under the pool
     * lock.
     */
    public synchronized  void addStraightRound(EditRound<RoundStraightInfo> round) {
        straightEditRoundList.add(round);
    }

    public synchronized void addStretchRound(EditRound<RoundStretchInfo> round) {
        stretchEditRoundList.add(round);
    }

    public synchronized void clearStraightRound() {
        straightEditRoundList.clear();
    }

    /**
     * Appends to freeStretchRoundList, the list that getFreeStretchEditRoundList returns.
     */
    public synchronized void addFreeStretchRound(EditRound<RoundFreeStretchInfo> round) {
        freeStretchRoundList.add(round);
    }

    public synchronized void addArmsRound(EditRound<RoundArmsInfo> round) {
        armsEditRoundList.add(round);
    }

    public synchronized void addCosmeticRound(EditRound<RoundCosmeticInfo> round) {
        cosmeticEditRoundList.add(round);
    }

    public synchronized void clearFreeStretchRound() {
        freeStretchRoundList.clear();
    }

    public synchronized void clearArmsRound() {
        armsEditRoundList.clear();
    }

    public synchronized void clearCosmeticRound() {
        cosmeticEditRoundList.clear();
    }

    public synchronized void addSmoothBodyRound(EditRound<RoundSmoothBodyInfo> round) {
        smoothBodyEditRoundList.add(round);
    }

    public synchronized void clearSmoothBodyRound() {
        smoothBodyEditRoundList.clear();
    }

    /**
     * Smooth body rounds are looked up in their own list, apart from smoothEditRoundList.
     */
    public synchronized EditRound<RoundSmoothBodyInfo> findSmoothBodyRound(int id) {
        return findRoundById(smoothBodyEditRoundList, id);
    }

    public synchronized RoundSmoothBodyInfo getRoundSmoothBodyInfo(int id) {
        EditRound<RoundSmoothBodyInfo> round = findRoundById(smoothBodyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addSkinToneRound(EditRound<RoundSkinToneInfo> round) {
        skinToneEditRoundList.add(round);
    }

    public synchronized void clearSkinToneRound() {
        skinToneEditRoundList.clear();
    }

    public synchronized EditRound<RoundSkinToneInfo> findSkinToneRound(int id) {
        return findRoundById(skinToneEditRoundList, id);
    }

    public synchronized RoundSkinToneInfo getRoundSkinToneInfo(int id) {
        EditRound<RoundSkinToneInfo> round = findRoundById(skinToneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * PMHair rounds keep insertion order, and duplicate ids are allowed as for every other kind.
     */
    public synchronized void addPMHairRound(EditRound<RoundPMHairInfo> round) {
        pmHairEditRoundList.add(round);
    }

    public synchronized void clearPMHairRound() {
        pmHairEditRoundList.clear();
    }

    public synchronized RoundPMHairInfo getRoundPMHairInfo(int id) {
        EditRound<RoundPMHairInfo> round = findRoundById(pmHairEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundPMHairInfo> findPMHairRound(int id) {
        return findRoundById(pmHairEditRoundList, id);
    }

    /**
     * Removes the first PMHair round with the id and returns it, or null when none matches.
     */
    public synchronized EditRound<RoundPMHairInfo> deletePMHairRound(int id) {
        return deleteRoundById(pmHairEditRoundList, id);
    }

    public synchronized void addBodyAllRound(EditRound<RoundBodyAllInfo> round) {
        bodyAllEditRoundList.add(round);
    }

    public synchronized void clearBodyAllRound() {
        bodyAllEditRoundList.clear();
    }

    public synchronized EditRound<RoundBodyAllInfo> findBodyAllRound(int id) {
        return findRoundById(bodyAllEditRoundList, id);
    }

    public synchronized EditRound<RoundBodyAllInfo> deleteBodyAllRound(int id) {
        return deleteRoundById(bodyAllEditRoundList, id);
    }

    public synchronized RoundBodyAllInfo getRoundBodyAllInfo(int id) {
        EditRound<RoundBodyAllInfo> round = findRoundById(bodyAllEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * FaceMagic and BodyMagic rounds live in separate lists, so an id in one never answers a
     * lookup in the other.
     */
    public synchronized void addFaceMagicRound(EditRound<RoundFaceMagicInfo> round) {
        faceMagicEditRoundList.add(round);
    }

    public synchronized void clearFaceMagicRound() {
        faceMagicEditRoundList.clear();
    }

    public synchronized EditRound<RoundFaceMagicInfo> findFaceMagicRound(int id) {
        return findRoundById(faceMagicEditRoundList, id);
    }

    public synchronized EditRound<RoundFaceMagicInfo> deleteFaceMagicRound(int id) {
        return deleteRoundById(faceMagicEditRoundList, id);
    }

    public synchronized RoundFaceMagicInfo getRoundFaceMagicInfo(int id) {
        EditRound<RoundFaceMagicInfo> round = findRoundById(faceMagicEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addBodyMagicRound(EditRound<RoundBodyMagicInfo> round) {
        bodyMagicEditRoundList.add(round);
    }

    public synchronized void clearBodyMagicRound() {
        bodyMagicEditRoundList.clear();
    }

    public synchronized EditRound<RoundBodyMagicInfo> findBodyMagicRound(int id) {
        return findRoundById(bodyMagicEditRoundList, id);
    }

    public synchronized EditRound<RoundBodyMagicInfo> deleteBodyMagicRound(int id) {
        return deleteRoundById(bodyMagicEditRoundList, id);
    }

    public synchronized RoundBodyMagicInfo getRoundBodyMagicInfo(int id) {
        EditRound<RoundBodyMagicInfo> round = findRoundById(bodyMagicEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Enhance rounds become visible to findEnhanceRound and getRoundEnhanceInfo as soon as this
     * returns.
     */
    public synchronized void addEnhanceRound(EditRound<RoundEnhanceInfo> round) {
        enhanceEditRoundList.add(round);
    }

    public synchronized void clearEnhanceRound() {
        enhanceEditRoundList.clear();
    }

    public synchronized EditRound<RoundEnhanceInfo> findEnhanceRound(int id) {
        return findRoundById(enhanceEditRoundList, id);
    }

    public synchronized EditRound<RoundEnhanceInfo> deleteEnhanceRound(int id) {
        return deleteRoundById(enhanceEditRoundList, id);
    }

    public synchronized RoundEnhanceInfo getRoundEnhanceInfo(int id) {
        EditRound<RoundEnhanceInfo> round = findRoundById(enhanceEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Point drag rounds append at the tail; getPointDragEditRoundList returns them in the order
     * they were added.
     */
    public synchronized void addPointDragRound(EditRound<RoundPointDragInfo> round) {
        pointDragEditRoundList.add(round);
    }

    public synchronized void clearPointDragRound() {
        pointDragEditRoundList.clear();
    }

    public synchronized EditRound<RoundPointDragInfo> findPointDragRound(int id) {
        return findRoundById(pointDragEditRoundList, id);
    }

    public synchronized EditRound<RoundPointDragInfo> deletePointDragRound(int id) {
        return deleteRoundById(pointDragEditRoundList, id);
    }

    public synchronized RoundPointDragInfo getRoundPointDragInfo(int id) {
        EditRound<RoundPointDragInfo> round = findRoundById(pointDragEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addGrainRound(EditRound<RoundGrainInfo> round) {
        grainEditRoundList.add(round);
    }

    public synchronized void clearGrainRound() {
        grainEditRoundList.clear();
    }

    public synchronized EditRound<RoundGrainInfo> findGrainRound(int id) {
        return findRoundById(grainEditRoundList, id);
    }

    public synchronized EditRound<RoundGrainInfo> deleteGrainRound(int id) {
        return deleteRoundById(grainEditRoundList, id);
    }

    /**
     * Returns the RoundGrainInfo payload, not the EditRound, despite sharing its naming pattern
     * with findGrainRound. It is null when the id is absent or the matching round's editInfo is
     * null.
     */
    public synchronized RoundGrainInfo getGrainRound(int id) {
        EditRound<RoundGrainInfo> round = findRoundById(grainEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addSideFaceRound(EditRound<RoundSideFaceInfo> round) {
        sideFaceEditRoundList.add(round);
    }

    public synchronized void clearSideFaceRound() {
        sideFaceEditRoundList.clear();
    }

    public synchronized EditRound<RoundSideFaceInfo> findSideFaceRound(int id) {
        return findRoundById(sideFaceEditRoundList, id);
    }

    public synchronized EditRound<RoundSideFaceInfo> deleteSideFaceRound(int id) {
        return deleteRoundById(sideFaceEditRoundList, id);
    }

    public synchronized RoundSideFaceInfo getRoundSideFaceInfo(int id) {
        EditRound<RoundSideFaceInfo> round = findRoundById(sideFaceEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addHSLRound(EditRound<RoundHSLInfo> round) {
        hslEditRoundList.add(round);
    }

    public synchronized void clearHSLRound() {
        hslEditRoundList.clear();
    }

    public synchronized EditRound<RoundHSLInfo> findHSLRound(int id) {
        return findRoundById(hslEditRoundList, id);
    }

    public synchronized EditRound<RoundHSLInfo> deleteHSLRound(int id) {
        return deleteRoundById(hslEditRoundList, id);
    }

    /**
     * Like getGrainRound, yields the RoundHSLInfo payload; findHSLRound returns the round itself.
     */
    public synchronized RoundHSLInfo getHSLRound(int id) {
        EditRound<RoundHSLInfo> round = findRoundById(hslEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addSplitToneRound(EditRound<RoundSplitToneInfo> round) {
        // Appends at the end of the ArrayList; order and contract match the LinkedList-backed add
        // methods.
        splitToneEditRoundList.add(round);
    }

    public synchronized void clearSplitToneRound() {
        splitToneEditRoundList.clear();
    }

    public synchronized EditRound<RoundSplitToneInfo> findSplitToneRound(int id) {
        return findRoundById(splitToneEditRoundList, id);
    }

    /**
     * Iterator removal shifts the later split tone rounds down: with ids [1, 2, 3],
     * deleteSplitToneRound(1) leaves [2, 3] at indexes 0 and 1.
     */
    public synchronized EditRound<RoundSplitToneInfo> deleteSplitToneRound(int id) {
        return deleteRoundById(splitToneEditRoundList, id);
    }

    public synchronized RoundSplitToneInfo getRoundSplitToneInfo(int id) {
        EditRound<RoundSplitToneInfo> round = findRoundById(splitToneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized void addCurveToneRound(EditRound<RoundCurveToneInfo> round) {
        curveToneEditRoundList.add(round);
    }

    public synchronized void clearCurveToneRound() {
        curveToneEditRoundList.clear();
    }

    public synchronized EditRound<RoundCurveToneInfo> findCurveToneRound(int id) {
        return findRoundById(curveToneEditRoundList, id);
    }

    public synchronized EditRound<RoundCurveToneInfo> deleteCurveToneRound(int id) {
        return deleteRoundById(curveToneEditRoundList, id);
    }

    public synchronized RoundCurveToneInfo getRoundCurveToneInfo(int id) {
        EditRound<RoundCurveToneInfo> round = findRoundById(curveToneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Cartoon rounds append at the tail of their own list, with no id check.
     */
    public synchronized void addCartoonRound(EditRound<RoundCartoonInfo> round) {
        cartoonEditRoundList.add(round);
    }

    public synchronized void clearCartoonRound() {
        cartoonEditRoundList.clear();
    }

    public synchronized EditRound<RoundCartoonInfo> findCartoonRound(int id) {
        return findRoundById(cartoonEditRoundList, id);
    }

    public synchronized EditRound<RoundCartoonInfo> deleteCartoonRound(int id) {
        return deleteRoundById(cartoonEditRoundList, id);
    }

    public synchronized RoundCartoonInfo getRoundCartoonInfo(int id) {
        EditRound<RoundCartoonInfo> round = findRoundById(cartoonEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Plump rounds follow the same add, find, delete and clear pattern, each step under the pool
     * lock.
     */
    public synchronized void addPlumpRound(EditRound<RoundPlumpInfo> round) {
        plumpEditRoundList.add(round);
    }

    public synchronized void clearPlumpRound() {
        plumpEditRoundList.clear();
    }

    public synchronized EditRound<RoundPlumpInfo> findPlumpRound(int id) {
        return findRoundById(plumpEditRoundList, id);
    }

    public synchronized EditRound<RoundPlumpInfo> deletePlumpRound(int id) {
        return deleteRoundById(plumpEditRoundList, id);
    }

    public synchronized RoundPlumpInfo getRoundPlumpInfo(int id) {
        EditRound<RoundPlumpInfo> round = findRoundById(plumpEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Fills patchEditRoundList, which deletePatchRound and getPatchRoundList also use.
     */
    public synchronized void addPatchRound(EditRound<RoundPatchInfo> round) {
        patchEditRoundList.add(round);
    }

    public synchronized void clearPatchRound() {
        patchEditRoundList.clear();
    }

    public synchronized EditRound<RoundPatchInfo> findPatchRound(int id) {
        return findRoundById(patchEditRoundList, id);
    }

    public synchronized RoundPatchInfo getRoundPatchInfo(int id) {
        EditRound<RoundPatchInfo> round = findRoundById(patchEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Selective rounds use RoundToneInfo but land only in selectiveEditRoundList.
     */
    public synchronized void addSelectiveRound(EditRound<RoundToneInfo> round) {
        selectiveEditRoundList.add(round);
    }

    public synchronized void clearSelectiveRound() {
        selectiveEditRoundList.clear();
    }

    public synchronized EditRound<RoundToneInfo> findSelectiveRound(int id) {
        return findRoundById(selectiveEditRoundList, id);
    }

    public synchronized EditRound<RoundToneInfo> deleteSelectiveRound(int id) {
        return deleteRoundById(selectiveEditRoundList, id);
    }

    /**
     * Reads a selective round's payload; getRoundToneInfo with the same id scans the tone list and
     * may return a different object or null.
     */
    public synchronized RoundToneInfo getRoundSelectiveInfo(int id) {
        EditRound<RoundToneInfo> round = findRoundById(selectiveEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Empties the neck rounds that addNeckRound appended; the other body lists are unchanged.
     */
    public synchronized void clearNeckRound() {
        neckEditRoundList.clear();
    }

    public synchronized EditRound<RoundNeckInfo> deleteNeckRound(int id) {
        return deleteRoundById(neckEditRoundList, id);
    }

    public synchronized void clearTeethRound() {
        teethEditRoundList.clear();
    }

    public synchronized EditRound<RoundTeethInfo> deleteTeethRound(int id) {
        return deleteRoundById(teethEditRoundList, id);
    }

    public synchronized EditRound<RoundSmoothInfo> findSmoothRound(int id) {
        return findRoundById(smoothEditRoundList, id);
    }

    public synchronized EditRound<RoundRemoveInfo> findRemoveRound(int id) {
        return findRoundById(removeEditRoundList, id);
    }

    /**
     * Removes only the first beauty round with the id, so later duplicates are still found by
     * findBeautyRound.
     */
    public synchronized EditRound<RoundBeautyInfo> deleteBeautyRound(int id) {
        return deleteRoundById(beautyEditRoundList, id);
    }

    public synchronized EditRound<RoundHighlightInfo> deleteHighlightRound(int id) {
        return deleteRoundById(highlightEditRoundList, id);
    }

    public synchronized EditRound<RoundMattInfo> deleteMattRound(int id) {
        return deleteRoundById(mattEditRoundList, id);
    }

    public synchronized EditRound<RoundLegsInfo> deleteLegsRound(int id) {
        return deleteRoundById(legsEditRoundList, id);
    }

    public synchronized EditRound<RoundReshapeInfo> deleteReshapeRound(int id) {
        return deleteRoundById(reshapeEditRoundList, id);
    }

    public synchronized EditRound<RoundShrinkInfo> deleteShrinkRound(int id) {
        return deleteRoundById(shrinkEditRoundList, id);
    }

    public synchronized EditRound<RoundBoobInfo> deleteBoobRound(int id) {
        return deleteRoundById(boobEditRoundList, id);
    }

    public synchronized EditRound<RoundStereoInfo> deleteStereoRound(int id) {
        return deleteRoundById(stereoEditRoundList, id);
    }

    public synchronized EditRound<RoundButtInfo> deleteButtRound(int id) {
        return deleteRoundById(buttEditRoundList, id);
    }

    public synchronized EditRound<RoundSkinToneInfo> deleteSkinToneRound(int id) {
        return deleteRoundById(skinToneEditRoundList, id);
    }

    public synchronized EditRound<RoundSmoothBodyInfo> deleteSmoothBodyRound(int id) {
        return deleteRoundById(smoothBodyEditRoundList, id);
    }

    /**
     * Stretch payload lookup; free stretch rounds are read with getRoundFreeStretchInfo instead.
     */
    public synchronized RoundStretchInfo getRoundStretchInfo(int id) {
        EditRound<RoundStretchInfo> round = findRoundById(stretchEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundArmsInfo> findArmsRound(int id) {
        return findRoundById(armsEditRoundList, id);
    }

    public synchronized EditRound<RoundArmsInfo> deleteArmsRound(int id) {
        return deleteRoundById(armsEditRoundList, id);
    }

    public synchronized RoundArmsInfo getRoundArmsInfo(int id) {
        EditRound<RoundArmsInfo> round = findRoundById(armsEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundBellyInfo> findBellyRound(int id) {
        return findRoundById(bellyEditRoundList, id);
    }

    public synchronized EditRound<RoundBellyInfo> deleteBellyRound(int id) {
        return deleteRoundById(bellyEditRoundList, id);
    }

    public synchronized RoundBellyInfo getRoundBellyInfo(int id) {
        EditRound<RoundBellyInfo> round = findRoundById(bellyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundBlurInfo> findBlurRound(int id) {
        return findRoundById(blurEditRoundList, id);
    }

    public synchronized EditRound<RoundBlurInfo> deleteBlurRound(int id) {
        return deleteRoundById(blurEditRoundList, id);
    }

    /**
     * Null when no blur round matches or when the match has no editInfo.
     */
    public synchronized RoundBlurInfo getRoundBlurInfo(int id) {
        EditRound<RoundBlurInfo> round = findRoundById(blurEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundCosmeticInfo> findCosmeticRound(int id) {
        return findRoundById(cosmeticEditRoundList, id);
    }

    public synchronized EditRound<RoundCosmeticInfo> deleteCosmeticRound(int id) {
        return deleteRoundById(cosmeticEditRoundList, id);
    }

    public synchronized RoundCosmeticInfo getRoundCosmeticInfo(int id) {
        EditRound<RoundCosmeticInfo> round = findRoundById(cosmeticEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundCropInfo> findCropRound(int id) {
        return findRoundById(cropEditRoundList, id);
    }

    /**
     * Returns the removed crop round, or null with the list unchanged when the id is absent.
     */
    public synchronized EditRound<RoundCropInfo> deleteCropRound(int id) {
        return deleteRoundById(cropEditRoundList, id);
    }

    public synchronized RoundCropInfo getRoundCropInfo(int id) {
        EditRound<RoundCropInfo> round = findRoundById(cropEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundEffectInfo> findEffectRound(int id) {
        return findRoundById(effectEditRoundList, id);
    }

    public synchronized EditRound<RoundEffectInfo> deleteEffectRound(int id) {
        return deleteRoundById(effectEditRoundList, id);
    }

    public synchronized RoundEffectInfo getRoundEffectInfo(int id) {
        EditRound<RoundEffectInfo> round = findRoundById(effectEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundEvenInfo> findEvenRound(int id) {
        return findRoundById(evenEditRoundList, id);
    }

    public synchronized EditRound<RoundEvenInfo> deleteEvenRound(int id) {
        return deleteRoundById(evenEditRoundList, id);
    }

    public synchronized RoundEvenInfo getRoundEvenInfo(int id) {
        EditRound<RoundEvenInfo> round = findRoundById(evenEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundFreeStretchInfo> findFreeStretchRound(int id) {
        return findRoundById(freeStretchRoundList, id);
    }

    public synchronized EditRound<RoundFreeStretchInfo> deleteFreeStretchRound(int id) {
        return deleteRoundById(freeStretchRoundList, id);
    }

    public synchronized RoundFreeStretchInfo getRoundFreeStretchInfo(int id) {
        EditRound<RoundFreeStretchInfo> round = findRoundById(freeStretchRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundStickerInfo> findStickerRound(int id) {
        return findRoundById(stickerEditRoundList, id);
    }

    /**
     * Deletes from the sticker list only; a tattoo round with the same id stays in
     * tattooEditRoundList.
     */
    public synchronized EditRound<RoundStickerInfo> deleteStickerRound(int id) {
        return deleteRoundById(stickerEditRoundList, id);
    }

    public synchronized RoundStickerInfo getRoundStickerInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(stickerEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundStraightInfo> findStraightRound(int id) {
        return findRoundById(straightEditRoundList, id);
    }

    public synchronized EditRound<RoundStraightInfo> deleteStraightRound(int id) {
        return deleteRoundById(straightEditRoundList, id);
    }

    public synchronized RoundStraightInfo getRoundStraightInfo(int id) {
        EditRound<RoundStraightInfo> round = findRoundById(straightEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundStickerInfo> findTattooRound(int id) {
        return findRoundById(tattooEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> deleteTattooRound(int id) {
        return deleteRoundById(tattooEditRoundList, id);
    }

    /**
     * Returns RoundStickerInfo from the tattoo list; getRoundStickerInfo with the same id reads
     * the sticker list and can return a different object.
     */
    public synchronized RoundStickerInfo getRoundTattooInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(tattooEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized EditRound<RoundTextureInfo> findTextureRound(int id) {
        return findRoundById(textureEditRoundList, id);
    }

    public synchronized EditRound<RoundTextureInfo> deleteTextureRound(int id) {
        return deleteRoundById(textureEditRoundList, id);
    }

    public synchronized RoundTextureInfo getRoundTextureInfo(int id) {
        EditRound<RoundTextureInfo> round = findRoundById(textureEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Empties all 51 lists while holding the pool lock, so no add, find or delete runs partway
     * through. Lists callers got from the getters are the same objects and are emptied too.
     */
    public synchronized void clear() {
        faceEditRoundList.clear();
        beautyEditRoundList.clear();
        slimEditRoundList.clear();
        shrinkEditRoundList.clear();
        stretchEditRoundList.clear();
        legsEditRoundList.clear();
        reshapeEditRoundList.clear();
        filterEditRoundList.clear();
        removeEditRoundList.clear();
        patchEditRoundList.clear();
        acneEditRoundList.clear();
        stereoEditRoundList.clear();
        boobEditRoundList.clear();
        buttEditRoundList.clear();
        neckEditRoundList.clear();
        highlightEditRoundList.clear();
        teethEditRoundList.clear();
        smoothEditRoundList.clear();
        wrinkleEditRoundList.clear();
        mattEditRoundList.clear();
        toneEditRoundList.clear();
        selectiveEditRoundList.clear();
        evenEditRoundList.clear();
        eyesEditRoundList.clear();
        bellyEditRoundList.clear();
        effectEditRoundList.clear();
        stickerEditRoundList.clear();
        tattooEditRoundList.clear();
        blurEditRoundList.clear();
        cropEditRoundList.clear();
        textureEditRoundList.clear();
        straightEditRoundList.clear();
        freeStretchRoundList.clear();
        armsEditRoundList.clear();
        cosmeticEditRoundList.clear();
        smoothBodyEditRoundList.clear();
        skinToneEditRoundList.clear();
        pmHairEditRoundList.clear();
        bodyAllEditRoundList.clear();
        faceMagicEditRoundList.clear();
        enhanceEditRoundList.clear();
        grainEditRoundList.clear();
        sideFaceEditRoundList.clear();
        splitToneEditRoundList.clear();
        cartoonEditRoundList.clear();
        plumpEditRoundList.clear();
        makeupEditRoundList.clear();
        bodyMagicEditRoundList.clear();
        pointDragEditRoundList.clear();
        hslEditRoundList.clear();
        curveToneEditRoundList.clear();
    }

    /**
     * Already holds the monitor when called from the public synchronized methods; Java monitors
     * are reentrant, so re-locking here does not block.
     */
    private synchronized <T extends RoundBaseInfo> EditRound<T> deleteRoundById(List<EditRound<T>> list, int id) {
        // An explicit Iterator lets the match be removed through iterator.remove, which keeps the
        // walk valid. Calling list.remove inside a for-each would make the iterator throw
        // ConcurrentModificationException on its next step.
        Iterator<EditRound<T>> iterator = list.iterator();
        while (iterator.hasNext()) {
            EditRound<T> round = iterator.next();
            if (id == round.id) {
                iterator.remove();
                // Returning at the first match leaves any later round with the same id in the
                // list.
                return round;
            }
        }

        // Reached for an empty list or when no id matches; nothing has been removed.
        return null;
    }

    /**
     * Read-only scan, oldest round first; returns the first id match, or null for an empty list or
     * no match. There is no index by id, so the time grows with list length.
     */
    private synchronized <T extends RoundBaseInfo> EditRound<T> findRoundById(List<EditRound<T>> list, int id) {
        for (EditRound<T> round : list) {
            if (id == round.id) {
                return round;
            }
        }

        return null;
    }

    /**
     * Builds a new ArrayList presized to the round count, so adding every id needs no resizing.
     */
    private synchronized <T extends RoundBaseInfo> List<Integer> findAllRoundsId(List<EditRound<T>> list) {
        Iterator<EditRound<T>> iterator = list.iterator();
        List<Integer> idList = new ArrayList<>(list.size());
        while (iterator.hasNext()) {
            EditRound<T> next = iterator.next();
            // Ids keep list order and duplicates: rounds with ids [4, 2, 4] give [4, 2, 4].
            idList.add(next.id);
        }
        return idList;
    }

    /**
     * Returns a new list, so later beauty adds or deletes do not change it, and changes the caller
     * makes to it do not touch the pool.
     */
    public synchronized List<Integer> findBeautyRoundsId() {
        return findAllRoundsId(beautyEditRoundList);
    }

    /**
     * Eyes ids in insertion order, as a list separate from the pool.
     */
    public synchronized List<Integer> findEyesRoundsId() {
        return findAllRoundsId(eyesEditRoundList);
    }

    /**
     * Stereo ids in insertion order; an empty stereo list gives an empty, non-null list.
     */
    public synchronized List<Integer> findStereoRoundsId() {
        return findAllRoundsId(stereoEditRoundList);
    }

    /**
     * Copies editInfo payloads from roundList into infoList, newest first, skipping null payloads.
     * When clearFirst is false they are appended after whatever infoList already holds.
     */
    private synchronized <T extends RoundBaseInfo> void getAllRoundEditInfo(List<EditRound<T>> roundList, List<T> infoList, boolean clearFirst) {
        // Runs before the empty check, so with clearFirst true an empty roundList still leaves
        // infoList empty.
        if (clearFirst) {
            infoList.clear();
        }

        if (roundList.size() == 0) {
            return;
        }

        // Index loop from the last element down. Example: rounds A (info a), B (no info), C (info
        // c), added in that order, give infoList [c, a]. On a LinkedList each get(i) walks from
        // the nearer end of the list.
        for (int i = roundList.size() - 1; i >= 0; i--) {
            EditRound<T> round = roundList.get(i);
            // Rounds without a payload are skipped, so infoList can end up shorter than roundList.
            if (round.editInfo != null) {
                infoList.add(round.editInfo);
            }
        }
    }

    /**
     * Always clears infoList first, so afterwards it holds exactly the non-null payloads of
     * roundList, newest first.
     */
    private synchronized <T extends RoundBaseInfo> void getAllRoundEditInfo(List<EditRound<T>> roundList, List<T> infoList) {
        getAllRoundEditInfo(roundList, infoList, true);
    }
}
