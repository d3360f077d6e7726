/*
 * Shows template groups as swipeable pages, each a two-column grid, with a horizontal tab strip
 * kept in step with the pager. loadData fetches the groups on a background thread, and applyGroups
 * then fills the tabs and pages on the UI thread. Tapping a downloaded template returns its id to
 * the caller and finishes the activity; tapping any other template starts a download and refreshes
 * that cell when the download ends. The fields currentPosition, currentGroupName and
 * currentTemplates mirror the selected page. onPageSelected and applyGroups write them, and the
 * tab and download listeners read them.
 */
package com.weltetec.xt.activity.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.SmartLinearLayoutManager;

import app.cache.ui.ResourceTabAdapter;
import app.cache.ui.TemplateAdapter2;
import app.ui.binding.TemplateListBinding2;
import app.config.TemplateManager;
import app.util.FontManager;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateManageActivity extends BaseActivity {

    public TemplateListBinding2 binding;

    public List<TemplateGroup> groups = new ArrayList<>();
    /**
     * Set by applyGroups and onPageSelected; null until the first groups arrive.
     */
    public List<TemplateBean> currentTemplates;
    public String currentGroupName;
    public int currentPosition;
    /**
     * When false, applyGroups drops the last loaded group.
     */
    public boolean showMultiTemplate;

    public GroupAdapter groupAdapter;

    public final ResourceTabAdapter tabAdapter = new ResourceTabAdapter();
    public SmartLinearLayoutManager layoutManager;

    /**
     * On a template tap, the result Intent carries "KEY_RESOURCE_CHOOSE": a list with one map
     * holding "templateId".
     */
    public static void start(Activity activity, int requestCode, boolean showMultiTemplate) {
        Intent intent = new Intent(activity, TemplateManageActivity.class);
        intent.putExtra("key_show_multi_template", showMultiTemplate);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_template_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the first child of the content frame, so the layout must already be attached when
        // super.onCreate returns.
        binding = TemplateListBinding2.bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) binding.rootLayout.getLayoutParams();
        // Pushes the root below the status bar by that bar's height.
        lp.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.rootLayout.setLayoutParams(lp);
        binding.tvTitle.setTypeface(FontManager.getInstance().getRalewayBoldTypeface());
        // Read before loadData, because applyGroups checks it.
        showMultiTemplate = getIntent().getBooleanExtra("key_show_multi_template", false);
        initViews();
        loadData();
    }

    private void onBackClicked(View v) {
        finish();
    }

    public final void initViews() {
        binding.ivBack.setOnClickListener(this::onBackClicked);

        groupAdapter = new GroupAdapter();
        binding.vpTemplateList.setAdapter(groupAdapter);
        // Keeps one neighbouring page on each side bound, so a payload refresh can reach it
        // without a full rebind.
        binding.vpTemplateList.setOffscreenPageLimit(1);
        binding.vpTemplateList.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the shared selection state in line with the page actually shown, whether
                // the user swiped or tapped a tab.
                currentPosition = position;
                currentGroupName = groups.get(position).name;
                currentTemplates = groups.get(position).templates;
                tabAdapter.changeSelectPosition(position);
                if (binding.rvGroupTab.getChildAt(position) == null && position == -1) {
                    layoutManager.scrollToPosition(0);
                } else {
                    // The offset places the tab that many pixels from the strip's left edge. On a
                    // 1080 px wide screen at density 3 that is 540 - 210 = 330 px.
                    layoutManager.scrollToPositionWithOffset(position, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f));
                }
            }
        });

        binding.rvGroupTab.setVisibility(View.VISIBLE);
        layoutManager = new SmartLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        binding.rvGroupTab.setLayoutManager(layoutManager);
        binding.rvGroupTab.setAdapter(tabAdapter);
        // Tab clicks go to tabSelectListener, which drives the pager.
        tabAdapter.setListener(tabSelectListener);
    }

    public final void loadData() {
        // Loading runs off the main thread; the result comes back through runOnUiThread.
        ThreadUtils.runOnBackground(() -> {
            loadTemplateGroups();
        });
    }

    private void loadTemplateGroups() {
        List<TemplateGroup> loadedGroups = TemplateManager.loadTemplateGroups();
        runOnUiThread(() -> {
            applyGroups(loadedGroups);
        });
    }

    private void applyGroups(List<TemplateGroup> loadedGroups) {
        // Results that arrive after the activity has finished are dropped. An empty list leaves
        // the screen blank.
        if (isFinishedOrDestroyed() || loadedGroups.isEmpty()) {
            return;
        }
        if (!showMultiTemplate) {
            // This mutates the loaded list itself. If it held only one group, nothing is shown.
            loadedGroups.remove(loadedGroups.size() - 1);
            if (loadedGroups.isEmpty()) {
                return;
            }
        }
        // groupAdapter.setGroups stores this same list reference, so pages and tabs index the same
        // groups.
        groups.addAll(loadedGroups);
        currentPosition = 0;
        currentGroupName = groups.get(currentPosition).name;
        currentTemplates = groups.get(0).templates;
        tabAdapter.setTabsFromGroups(groups);
        tabAdapter.changeSelectPosition(currentPosition);
        groupAdapter.setGroups(groups);
        // Jumps to the first page without animation.
        binding.vpTemplateList.setCurrentItem(currentPosition, false);
    }

    /**
     * 分组标签点击监听
     */
    public final ResourceTabAdapter.TabSelectListener tabSelectListener = new ResourceTabAdapter.TabSelectListener() {
        @Override
        public void onTabSelected(String groupName, int position) {
            // Tapping the already selected tab does nothing; groups are compared by name.
            if (groupName.equals(currentGroupName)) {
                return;
            }

            // 更新 tab 依次更新 ViewPager 依次更新 RecyclerView
            tabAdapter.changeSelectPosition(position);
            if (binding.rvGroupTab.getChildAt(position) == null && position == -1) {
                layoutManager.scrollToPosition(0);
            } else {
                layoutManager.scrollToPositionWithOffset(position, ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(70.0f));
            }

            // With smooth scrolling, this fires onPageSelected, which updates the shared state and
            // repeats the tab scroll.
            binding.vpTemplateList.setCurrentItem(position);
        }
    };

    public final TemplateAdapter2.TemplateClickListener downloadListener = new TemplateAdapter2.TemplateClickListener() {
        @Override
        public void onTemplateClick(@NonNull TemplateBean template) {
            // A downloaded template is returned at once, and the activity closes.
            if (template.downloadState == DownloadState.SUCCESS) {
                ArrayList<Map<String, Object>> paramItems = new ArrayList<>();
                Map<String, Object> item = new HashMap<>();
                paramItems.add(item);
                item.put("templateId", template.templateId);
                Intent intent = new Intent();
                intent.putExtra("KEY_RESOURCE_CHOOSE", paramItems);
                setResult(Activity.RESULT_OK, intent);
                TemplateManageActivity.this.finish();
            } else if (template.downloadState != DownloadState.ING) {
                // Captures the page that was shown when the download started. Progress callbacks
                // refresh that page.
                final int finalCurrentPosition = currentPosition;
                // Progress reaches onDownloadProgress with the page index captured above, so the
                // refresh targets the page where the tap happened even if the user swipes away.
                TemplateManager.downloadTemplateFiles(template, (ti, now, total, state) -> {
                    onDownloadProgress(finalCurrentPosition, template, ti, now, total, state);
                });
                // Set after starting the download. A second tap while it runs matches neither
                // branch and is ignored.
                template.downloadState = DownloadState.ING;
                if (groupAdapter != null && currentTemplates.contains(template)) {
                    int changePos = currentTemplates.indexOf(template);
                    // The payload is the template's index within the page, which GroupAdapter
                    // turns into a single-cell refresh.
                    groupAdapter.notifyItemChanged(finalCurrentPosition, changePos);
                }
            }
        }

        private void onDownloadProgress(int position, @NonNull TemplateBean template, @NonNull String ti, long now, long total, @NonNull DownloadState state) {
            // Intermediate progress is ignored; only final states are posted to the main thread.
            if (state == DownloadState.ING) {
                return;
            }
            ThreadUtils.runOnMain(() -> {
                updateDownloadState(state, position, template);
            });
        }

        private void updateDownloadState(DownloadState state, int position, @NonNull TemplateBean template) {
            // Updates that arrive after the activity has finished are discarded.
            if (state != null && !isFinishedOrDestroyed()) {
                if (state == DownloadState.SUCCESS) {
                    // A reported success counts only if TemplateManager confirms the files are
                    // ready. Otherwise the state stays ING and no refresh happens.
                    if (!TemplateManager.isTemplateReady(template)) {
                        return;
                    }
                    template.downloadState = state;
                } else if (state == DownloadState.FAIL) {
                    // On failure the state is recorded, so a later tap retries, and a network
                    // error toast is shown.
                    template.downloadState = state;
                    ToastUtils.showTextNow(getString(R.string.net_error));
                }
                // The index is looked up in the captured page's group. If the template is absent,
                // it is -1, which refreshItem ignores.
                int changePos = groups.get(position).templates.indexOf(template);
                groupAdapter.notifyItemChanged(position, changePos);
            }
        }
    };

    /**
     * Supplies one pager page per template group.
     */
    public class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        public List<TemplateGroup> groups;

        @SuppressLint("NotifyDataSetChanged")
        public void setGroups(List<TemplateGroup> groups) {
            this.groups = groups;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup group, int viewType) {
            // Each page is a bare RecyclerView. ViewPager2 requires pages to fill it, hence
            // MATCH_PARENT.
            RecyclerView recyclerView = new RecyclerView(group.getContext());
            recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return new GroupViewHolder(recyclerView);
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            // The item count equals groups.size(), so the modulo leaves position unchanged. For
            // example, page 2 of 4 reads group 2.
            holder.bindGroup(position, groups.get(position % groups.size()));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An Integer payload refreshes one cell instead of reloading the whole grid. Empty
            // payloads, which RecyclerView can also deliver after a payload notify, fall back to a
            // full bind.
            if (!payloads.isEmpty() && payloads.get(0) instanceof Integer) {
                int templatePos = (int) payloads.get(0);
                holder.refreshItem(templatePos);
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            // Zero pages until setGroups is called.
            return groups != null ? groups.size() : 0;
        }
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView recyclerView;
        public final TemplateAdapter2 templateAdapter;

        /**
         * Each holder owns its own TemplateAdapter2 wired to downloadListener. It is reused for
         * whatever group the holder is rebound to.
         */
        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView;
            templateAdapter = new TemplateAdapter2(getActivity());
            templateAdapter.setListener(downloadListener);
            int spanCount = 2;
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(templateAdapter);
        }

        public void bindGroup(int position, TemplateGroup group) {
            // The position argument is unused; only the group's template list matters.
            templateAdapter.setTemplates(group.templates);
        }

        public void refreshItem(int templatePos) {
            // Drops -1 and indices left stale by a rebind. The 0 payload asks TemplateAdapter2 for
            // a partial cell refresh.
            if (templatePos >= 0 && templatePos < templateAdapter.getItemCount()) {
                templateAdapter.notifyItemChanged(templatePos, 0);
            }
        }
    }
}
