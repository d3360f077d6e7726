/*
 * Shows a scrolling list of tutorial videos with a horizontal strip of category tags and a search
 * panel. Tutorials and tags load on a background thread and are delivered to the main thread,
 * where the list scrolls to the requested item and plays it. After that first play, scroll-idle
 * events pick the item to play, and tag selection and search both replace the list data and play
 * its first item. Playback binds a video view only once its file is downloaded; otherwise a
 * download runs and its success callback retries the play. Work is posted with 200 ms delays, and
 * each delayed step re-checks that the activity is alive and the item is still selected.
 */
package com.weltetec.xt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.tutorial.TutorialBean;
import com.weltetec.xt.bean.tutorial.TutorialTagBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.SmartLinearLayoutManager;

import app.billing.EventReporter;
import app.billing.TutorialManager;
import app.image.ImageLoader;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.TabListAdapter;
import app.ui.adapter.TutorialAdapter;
import app.ui.binding.SearchPanelBinding;
import app.common.core.util.KeyboardUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.List;

public class TutorialActivity extends BaseAdActivity {
    /**
     * Extra key that carries the tutorial's index in the full tutorial list, not a type value.
     */
    public static final String INTENT_TYPE = "INTENT_TYPE";

    public RecyclerView tutorialList;
    public RecyclerView tagList;

    public ConstraintLayout searchPanel;
    public ConstraintLayout toolbar;
    public ConstraintLayout normalBar;
    public EditText searchInput;
    public ImageView iconView;

    public ConstraintLayout emptyLayout;
    public TextView tipView;

    public SearchPanelBinding binding;

    public LinearLayoutManager linearLayoutManager;
    public SmartLinearLayoutManager smartLayoutManager;

    public Handler handler;

    public TutorialAdapter tutorialAdapter;
    public TabListAdapter<TutorialTagBean> tagAdapter;
    public List<TutorialTagBean> tagBeans;

    /**
     * Index of the selected tag chip, which stays -1 until data has loaded and is then reset to 0.
     */
    public int selectedTag = -1;
    /**
     * Adapter position currently bound for playback, or -1 before anything plays.
     */
    public int playingIndex = -1;
    /**
     * Layout child count seen when playingIndex was set, used by playItem to tell whether the
     * layout changed since then.
     */
    public int lastChildCount = 0;
    /**
     * Becomes true only after the first item has played, so scroll events before that cannot start
     * playback.
     */
    public boolean tutorialReady;

    public int initialPosition = 0;

    /**
     * Adds the spacing on the left and right of every item, plus a top gap on the item at layout
     * position 0 and a bottom gap on the item at layout position 2.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        public int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            if (parent.getChildLayoutPosition(view) == 2) {
                outRect.bottom = spacing;
            }
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = spacing;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_tutorial;
    }

    /**
     * If the tutorial is not in TutorialManager.getTutorials(), indexOf gives -1, and initViews
     * clamps that to 0.
     */
    public static void launch(Activity activity, Tutorials tutorial, int requestCode) {
        int initialPosition = 0;
        if (tutorial != null) {
            TutorialBean tutorialBean = TutorialManager.findTutorial(tutorial);
            initialPosition = TutorialManager.getTutorials().indexOf(tutorialBean);
        }

        Intent intent = new Intent(activity, TutorialActivity.class)
                .putExtra(INTENT_TYPE, tutorial != null ? initialPosition : 0);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before the base teardown while searchInput is still attached.
        KeyboardUtils.hideKeyboard(this, searchInput);
        super.onDestroy();
        if (tutorialAdapter != null) {
            releasePlayers();
        }
        if (handler != null) {
            // Drops any pending bindVideo post so it cannot run against released views.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // Every view field below comes from this binding, so it must run before initViews touches
        // them.
        binding = SearchPanelBinding.bind(getContentView());

        tutorialList = binding.tutorialList;
        tagList = binding.searchList;

        normalBar = binding.searchContainer;
        searchPanel = binding.searchLayout;
        toolbar = binding.searchTabLayout;
        tipView = binding.tipText;

        searchInput = binding.searchInput;
        iconView = binding.clearButton;
        emptyLayout = binding.emptyArea;

        binding.backButton.setOnClickListener(this::onBackClick);
        binding.clearButton.setOnClickListener(this::onExitSearchClick);
        binding.cancelText.setOnClickListener(this::onSearchClick);
        binding.searchContainer.setOnClickListener(this::onSearchBarClick);
    }

    public final void initViews() {
        EventReporter.reportTutorialOpen();

        // Clamped at 0 so a missing or negative extra starts at the top.
        initialPosition = Math.max(getIntent().getIntExtra(INTENT_TYPE, 0), 0);

        linearLayoutManager = new LinearLayoutManager(this);
        tutorialList.setLayoutManager(linearLayoutManager);
        tutorialAdapter = new TutorialAdapter();
        tutorialList.setAdapter(tutorialAdapter);
        // Keeps three off-screen holders cached, so findHolder can still reach items that have
        // just scrolled away.
        tutorialList.setItemViewCacheSize(3);
        tutorialList.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dpToPx(8.0f)));
        tutorialList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (isTutorialReady(TutorialActivity.this) && tutorialList != null) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // Passing -1 skips no index, so every bound item is paused and shows its
                        // thumbnail while the user drags.
                        resetOthers(TutorialActivity.this, -1);
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Play the middle visible item, or the first/last one when the list is at an end
                        int firstVisibleItemPosition = getLinearLayoutManager(TutorialActivity.this).findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = getLinearLayoutManager(TutorialActivity.this).findLastVisibleItemPosition();
                        // For example, first 2 and last 4 give 3. When the list cannot scroll
                        // further down, the last item is chosen; when it cannot scroll up, 0 wins
                        // over both.
                        int centerPosition = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;

                        int position = !tutorialList.canScrollVertically(1) ?
                                getTutorialAdapter(TutorialActivity.this).tutorials.size() - 1 : centerPosition;
                        position = !tutorialList.canScrollVertically(-1) ? 0 : position;
                        // Clamped because an empty list gives size-1 = -1. playItem then returns
                        // on its own when no holder exists at 0.
                        playItem(Math.max(position, 0), true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        tagAdapter = new TabListAdapter<TutorialTagBean>() {
            @Override
            public String getLabel(TutorialTagBean item) {
                return item.getCategoryNameStr();
            }
        };

        ((SimpleItemAnimator) tagList.getItemAnimator()).setSupportsChangeAnimations(false);
        tagAdapter.setItemSpacing(ScreenUtils.dpToPx(5.0f));
        tagAdapter.setListener(tagListener);
        smartLayoutManager = new SmartLinearLayoutManager(this);
        smartLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tagList.setLayoutManager(smartLayoutManager);
        tagList.setAdapter(tagAdapter);

        setupSearch();

        loadData();
    }

    public final void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchPanel.getVisibility() == View.VISIBLE) {
                    // Text longer than 30 characters is cut to 30 with the cursor at the end. The
                    // setText call re-enters this watcher with the shortened text.
                    if (s.toString().length() > 30) {
                        searchInput.setText(s.toString().substring(0, 30));
                        searchInput.setSelection(30);
                    }
                    // Searching runs on every keystroke, but only while the search panel is
                    // visible, so programmatic clears elsewhere do not trigger it.
                    runSearch(TutorialActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The handler always returns true, which consumes every editor action, including ones
        // onSearchAction ignores.
        searchInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public final void loadData() {
        // The manager queries run off the main thread, and their results reach the UI through
        // loadTutorials posting back.
        ThreadUtils.runInBackground(this::loadTutorials);
    }

    private void loadTutorials() {
        List<TutorialBean> tutorials = TutorialManager.getTutorials();
        tagBeans = TutorialManager.getTutorialTags();
        TutorialManager.getTutorialTagNames();
        // Skips posting to the main thread if the activity was finished while the query ran.
        if (isFinishedOrDestroyed()) {
            return;
        }
        ThreadUtils.runOnMainThread(() -> onTutorialsLoaded(tutorials));
    }

    private void onTutorialsLoaded(List<TutorialBean> tutorials) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        selectedTag = 0;
        tutorialAdapter.setData(tutorials);
        updateEmptyView();
        tagAdapter.setData(tagBeans);
        // Selects tag 0 through the adapter's click path, the same path a user tap takes.
        tagAdapter.clickItem(selectedTag);
        // Posted so it runs after the list has laid out children, because scrollToInitialPosition
        // needs a measured child height.
        tutorialList.post(this::scrollToInitialPosition);
    }

    private void scrollToInitialPosition() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // Without a laid-out child there is no height to centre with, so nothing scrolls and
        // finishInitialPlay is never scheduled.
        if (tutorialList.getChildCount() <= 0) {
            return;
        }
        final View childAt = tutorialList.getChildAt(0);
        if (childAt == null) {
            return;
        }
        final int elementHeight = childAt.getHeight();
        if (initialPosition == tutorialAdapter.tutorials.size() - 1) {
            linearLayoutManager.scrollToPosition(initialPosition);
        } else {
            // Centres the target item using the first child's height. For example, a list height
            // of 1600 and an item height of 600 give offset 500, which leaves 500 px above and
            // below.
            final int offset = (int) ((tutorialList.getHeight() - elementHeight) * 0.5f);
            linearLayoutManager.scrollToPositionWithOffset(initialPosition, offset);
        }

        // The 200 ms delay lets the scroll settle so the target holder exists when playItem looks
        // it up.
        tutorialList.postDelayed(this::finishInitialPlay, 200L);
    }

    private void finishInitialPlay() {
        if (isFinishedOrDestroyed()) {
            return;
        }
        playItem(initialPosition, false);
        // Set after playItem so scroll-idle playback starts only once the initial item has been
        // handled.
        tutorialReady = true;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        onSearchAction(actionId);
        return true;
    }

    private void onBackClick(View view) {
        closePage();
    }

    private void onExitSearchClick(View view) {
        exitSearch();
    }

    private void onSearchClick(View view) {
        onSearchBarHidden();
    }

    private void onSearchBarClick(View view) {
        onSearchShown();
    }

    public final void onSearchAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            KeyboardUtils.hideKeyboard(this, searchInput);
            // On the search key it only hides the keyboard and refreshes the tag adapter. The list
            // itself is already filtered per keystroke.
            tagAdapter.refreshPending();
        }
    }

    public final SelectableAdapter.SelectionListener<TutorialTagBean> tagListener = new SelectableAdapter.SelectionListener<TutorialTagBean>() {
        @Override
        public boolean onBeforeSelect(int position, TutorialTagBean category, boolean manual) {
            // Replaces the tutorial data with the tag's tutorials, schedules the first item to
            // play, centres the chip, and jumps the list to the top. It always returns true.
            selectedTag = position;
            List<TutorialBean> tutorials = TutorialManager.getTutorialsByTag(category);
            tutorialAdapter.setData(tutorials);
            updateEmptyView();
            schedulePlayFirst();
            scrollItemToCenter(position);
            tutorialList.scrollToPosition(0);
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    public void playItem(int position, boolean needCache) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        int currentChildCount = linearLayoutManager.getChildCount();
        // Skips a repeat play of the same index when the layout child count is unchanged and
        // caching was not requested. This is how finishInitialPlay avoids restarting a bound item.
        if (position == playingIndex && lastChildCount == currentChildCount && !needCache) {
            return;
        }
        // No holder means the item is not laid out. Nothing is reset, and the call is simply
        // dropped.
        if (findHolder(position) == null) {
            return;
        }

        resetItemsExcept(position);

        TutorialAdapter.TutorialViewHolder newHolder = findHolder(position);
        TutorialBean item = tutorialAdapter.tutorials.get(position);
        // When the file is missing, ensureDownloaded starts a download and returns false, so
        // playingIndex is left unchanged here. The download's success path calls playItem again.
        if (newHolder != null && ensureDownloaded(position, item, needCache)) {
            playingIndex = position;
            lastChildCount = currentChildCount;
            // The bind is delayed, and any earlier pending bind is cancelled, so only the latest
            // selection binds its video.
            postDelayedToMain(() -> bindVideo(position, newHolder, item));
        }
    }

    private void bindVideo(int position, TutorialAdapter.TutorialViewHolder newHolder, TutorialBean item) {
        // A newer playItem may have changed playingIndex during the delay, in which case this
        // stale bind is abandoned.
        if (playingIndex != position) {
            return;
        }
        newHolder.videoView.setFocusable(false);
        newHolder.videoView.setVideoPath(TutorialManager.getTutorialLocalPath(item));
        newHolder.videoView.setAutoResize(false);
        newHolder.videoView.setOnPreparedListener(mp -> onVideoPrepared(position, item, newHolder, mp));
        newHolder.videoView.setOnCompletionListener(mp -> onVideoCompleted(item, mp));
    }

    private void onVideoPrepared(int position, TutorialBean item, TutorialAdapter.TutorialViewHolder newHolder, MediaPlayer mp) {
        // Starts the video and sets it to loop at once, then after 200 ms swaps the thumbnail out
        // if this item is still the one selected.
        ThreadUtils.runOnMainThreadDelayed(() -> playIfStillSelected(position, item, newHolder), 200L);
        newHolder.videoView.start();
        mp.setLooping(true);
    }

    private void playIfStillSelected(int position, TutorialBean item, TutorialAdapter.TutorialViewHolder newHolder) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        if (playingIndex != position || isFinishedOrDestroyed()) {
            return;
        }
        // Resets the others again because scrolling during the delay may have bound other holders.
        resetItemsExcept(position);
        recordPlay(item);

        newHolder.thumbnailView.setVisibility(View.INVISIBLE);
        newHolder.setLoadingState(false);
    }

    private void onVideoCompleted(TutorialBean item, MediaPlayer mp) {
        recordPlay(item);
    }

    private void playFirstItem() {
        playItem(0, true);
    }

    public final void postDelayedToMain(Runnable runnable) {
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        // Clears all pending posts on this handler, not just the previous one, before scheduling
        // the new runnable 200 ms out.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(runnable, 200L);
    }

    public final void schedulePlayFirst() {
        if (!tutorialAdapter.tutorials.isEmpty()) {
            // Posted through tipView with a delay so the new data is laid out before playItem(0)
            // looks for its holder.
            tipView.postDelayed(this::playFirstItem, 200L);
        }
    }

    public final boolean ensureDownloaded(int position, TutorialBean item, boolean needCache) {
        // Assumes a holder exists at this position. playItem has already checked findHolder before
        // calling here.
        if (item.downloadState != DownloadState.SUCCESS) {
            TutorialAdapter.TutorialViewHolder holder = findHolder(position);
            holder.showLoadingView(holder.loadingContainer, holder.loadingIcon);
            TutorialManager.download(item, (id, progress, total, state) -> postDownloadResult(
                    position, needCache, holder, id, progress, total, state
            ));
            return false;
        }
        return true;
    }

    private void postDownloadResult(int position, boolean needCache, TutorialAdapter.TutorialViewHolder holder, String id, long progress, long total, DownloadState state) {
        // The download callback may arrive off the main thread, so the result is moved there
        // before any view is touched.
        ThreadUtils.runOnMainThread(() -> onDownloadFinished(state, position, needCache, holder));
    }

    private void onDownloadFinished(DownloadState state, int position, boolean needCache, TutorialAdapter.TutorialViewHolder holder) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        // Only SUCCESS retries the play and hides the spinner. Any other state leaves the loading
        // view as it is.
        if (state == DownloadState.SUCCESS) {
            if (!isFinishedOrDestroyed()) {
                playItem(position, needCache);
                holder.hideLoadingView(holder.loadingContainer, holder.loadingIcon);
            }
        }
    }

    public final void scrollItemToCenter(int position) {
        View view = smartLayoutManager.findViewByPosition(position);
        if (view != null) {
            // A chip with zero width has not been measured yet, so centring waits one post. A chip
            // that is not attached at all retries the whole lookup after one post.
            if (view.getWidth() > 0) {
                centerItemWithOffset(position, view);
            } else {
                tagList.post(() -> centerItemIfIdle(position, view));
            }
        } else {
            tagList.post(() -> scrollItemIfIdle(position));
        }
    }

    private void scrollItemIfIdle(int position) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        scrollItemToCenter(position);
    }

    private void centerItemIfIdle(int position, View view) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        centerItemWithOffset(position, view);
    }

    public final void centerItemWithOffset(int position, View view) {
        // The offset places the chip's centre at mid-screen, minus a fixed inset that is larger
        // while the normal bar shows. For example, screen width 1080, dpToPx(22f) = 66 and chip
        // width 200 give 540 - 66 - 100 = 374.
        int parentWidth = ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(normalBar.getVisibility() == View.VISIBLE ? 88.0f : 22.0f) - view.getWidth() / 2;
        smartLayoutManager.scrollToPositionWithOffset(position, parentWidth);
    }

    public final void recordPlay(TutorialBean item) {
        TutorialManager.toTutorialEnum(item);
    }

    public void closePage() {
        finish();
    }

    /**
     * Works only on holders currently bound. Items that are off-screen and uncached are skipped
     * because they have no player to stop.
     */
    public final void resetItemsExcept(int skip) {
        for (int i = 0; i < tutorialAdapter.tutorials.size(); i++) {
            if (findHolder(i) == null || i == skip) {
                continue;
            }
            TutorialAdapter.TutorialViewHolder holder = findHolder(i);
            holder.videoView.pause();
            // Pauses and then releases the player, so a later play must bind the video path again
            // through bindVideo.
            holder.videoView.release();
            holder.thumbnailView.setVisibility(View.VISIBLE);
            TutorialBean item = tutorialAdapter.tutorials.get(i);
            // Downloaded items reload their thumbnail from the local file. Items not yet
            // downloaded switch to the loading state instead.
            if (item.downloadState == DownloadState.SUCCESS) {
                holder.setLoadingState(false);
                holder.thumbnailView.setImageDrawable(null);
                holder.thumbnailView.setVisibility(View.VISIBLE);
                ImageLoader.ofUrl(TutorialManager.getTutorialLocalPath(item)).into(holder.thumbnailView);
            } else {
                holder.setLoadingState(true);
            }
            holder.hideLoadingView(holder.loadingContainer, holder.loadingIcon);
        }
    }

    public final void releasePlayers() {
        // Exceptions are swallowed so that a failure releasing one holder does not break activity
        // teardown.
        try {
            for (int i = 0; i < tutorialAdapter.tutorials.size(); i++) {
                if (tutorialList.findViewHolderForAdapterPosition(i) == null) {
                    continue;
                }
                TutorialAdapter.TutorialViewHolder holder = (TutorialAdapter.TutorialViewHolder)
                        tutorialList.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.videoView.release();
                }
            }
        } catch (Exception ignore) {

        }
    }

    public void exitSearch() {
        // The bar is shown before the text is cleared, because the watcher searches only while the
        // panel is visible. The clear therefore does not run a search.
        showNormalBar();
        searchInput.setText("");
        if (tagAdapter != null) {
            // Re-selecting the remembered tag reloads that tag's tutorials in place of the search
            // results.
            tagAdapter.clickItem(selectedTag);
        }
    }

    public final void showNormalBar() {
        normalBar.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        searchPanel.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(this, searchInput);
    }

    public final void updateEmptyView() {
        if (tutorialAdapter != null && tutorialAdapter.getItemCount() > 0) {
            // INVISIBLE rather than GONE keeps the empty area's space in the layout.
            emptyLayout.setVisibility(View.INVISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onSearchShown() {
        searchPanel.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);

        KeyboardUtils.showKeyboard(searchInput);
    }

    public void onSearchBarHidden() {

    }

    public final void searchTutorials() {
        List<TutorialBean> tutorials = TutorialManager.searchTutorials(searchInput.getText().toString());
        tutorialAdapter.setData(tutorials);
        updateEmptyView();
        schedulePlayFirst();
        // Results replace the whole list, and playback of the first result is scheduled before
        // jumping to the top.
        tutorialList.scrollToPosition(0);
    }

    /**
     * Returns null for positions that have no bound holder. Callers rely on that as their "not
     * laid out" signal.
     */
    public final TutorialAdapter.TutorialViewHolder findHolder(int i) {
        return (TutorialAdapter.TutorialViewHolder) tutorialList.findViewHolderForAdapterPosition(i);
    }

    /**
     * The static helpers below forward to instance members and are called from the anonymous
     * listeners above.
     */
    public static TutorialAdapter getTutorialAdapter(TutorialActivity tutorialActivity) {
        return tutorialActivity.tutorialAdapter;
    }

    public static LinearLayoutManager getLinearLayoutManager(TutorialActivity tutorialActivity) {
        return tutorialActivity.linearLayoutManager;
    }

    public static void resetOthers(TutorialActivity tutorialActivity, int i) {
        tutorialActivity.resetItemsExcept(i);
    }

    public static boolean isTutorialReady(TutorialActivity tutorialActivity) {
        return tutorialActivity.tutorialReady;
    }

    public static void runSearch(TutorialActivity tutorialActivity) {
        tutorialActivity.searchTutorials();
    }

    public static void schedulePlay(TutorialActivity tutorialActivity) {
        tutorialActivity.schedulePlayFirst();
    }

    public static void scrollToTagItem(TutorialActivity tutorialActivity, int position) {
        tutorialActivity.scrollItemToCenter(position);
    }

    /**
     * Sets the tag index and returns the same value to the caller.
     */
    public static int setSelectedTag(TutorialActivity tutorialActivity, int position) {
        tutorialActivity.selectedTag = position;
        return position;
    }

    public static void refreshEmptyView(TutorialActivity tutorialActivity) {
        tutorialActivity.updateEmptyView();
    }
}
