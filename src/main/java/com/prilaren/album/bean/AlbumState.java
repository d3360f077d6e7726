package com.prilaren.album.bean;

/**
 * Where a picker stood when it closed: its page, folder, scroll position and how many media it
 * listed. MediaActivity keeps one per stateId so a reopened picker resumes there.
 */
public class AlbumState {

    /**
     * Fragment id of the page shown last, -1 before any page was shown.
     */
    public int lastPagerId = -1;

    public String lastFolderName;

    /**
     * Adapter position of the first visible item and its top offset.
     */
    public int visibilityPosition;
    public int positionOffset;

    /**
     * Media count of the last load; a different count means the saved position may be stale.
     */
    public int mediaFileCount;

    /**
     * Forgets the page's folder and scroll position; the page id and media count stay.
     */
    public void clear() {
        lastFolderName = null;
        visibilityPosition = 0;
        positionOffset = 0;
    }

    public AlbumState copyInstance() {
        AlbumState state = new AlbumState();
        state.lastPagerId = lastPagerId;
        state.lastFolderName = lastFolderName;
        state.visibilityPosition = visibilityPosition;
        state.positionOffset = positionOffset;
        state.mediaFileCount = mediaFileCount;
        return state;
    }
}
