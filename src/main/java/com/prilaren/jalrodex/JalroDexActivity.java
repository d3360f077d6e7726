/*
 * Shows one survey as a scrolling list, collects the user's answers and submits them. On creation
 * the survey and content ids and the content itself come from SurveyManager. buildItems then
 * places the questions between a head item and a foot item. The adapter's listeners feed
 * selections and typed text back into requiredItems and the static textAnswers map. The foot can
 * start submission only once requiredItems is empty; submitAnswers then turns every question into
 * an AnswerModel and hands the request to SurveyManager, whose callback hides the loading overlay
 * and shows a finish view. Overlay views are laid over the content with addContentView.
 */
package com.prilaren.jalrodex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.jalrodex.data.model.AnswerModel;
import com.prilaren.jalrodex.data.model.Option;
import com.prilaren.jalrodex.data.model.RvBaseItem;
import com.prilaren.jalrodex.data.model.RvFootItem;
import com.prilaren.jalrodex.data.model.RvHeadItem;
import com.prilaren.jalrodex.data.model.RvQuestionItem;
import com.prilaren.jalrodex.data.model.SendSurveyAnsRequest;
import com.prilaren.jalrodex.data.model.SurveyContent;
import com.prilaren.jalrodex.views.PicDetailView;
import com.prilaren.jalrodex.views.ResearchFinishView;
import com.prilaren.jalrodex.views.ResearchLoadingView;

import app.modules.device.DeviceInfo;
import app.modules.res.ResourceIds;
import app.modules.res.ResourceLayouts;
import jalrodex.survey.SurveyManager;
import jalrodex.survey.adapter.SurveyAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class JalroDexActivity extends Activity {

    /**
     * Receives the outcome of SurveyManager.submitAnswer; onSubmitted also stores success as the
     * survey's closed flag.
     */
    public interface SubmitCallback {
        // 提交回调，提交是否成功
        void onSubmitted(boolean success);
    }

    public RecyclerView recyclerView;
    public SurveyContent surveyContent;
    public SurveyAdapter adapter;
    /**
     * Adapter rows in order: index 0 is the head item, the last index is the foot item, and every
     * index between holds a question, so a row index doubles as a question position.
     */
    public List<RvBaseItem> items;
    public PicDetailView picDetailView;
    public ResearchLoadingView loadingView;
    public int surveyId;
    public int contentId;
    /**
     * Required questions that still lack an answer. buildItems fills it, and updateRequiredItem
     * shrinks or regrows it. While it is empty the footer is shown as selected and onFootClick may
     * submit.
     */
    public HashSet<RvQuestionItem> requiredItems = new HashSet<>();

    // 用户选答集合
    public List<AnswerModel> answerModels = new ArrayList<>();
    // 请求数据
    public SendSurveyAnsRequest answerRequest;

    /**
     * Set once submitAnswers has handed off the request, so later foot clicks do not build and
     * send the answers again.
     */
    public boolean submitted;

    // 填空题回答内容
    public static Map<Integer, String> textAnswers = new HashMap<>();

    /**
     * If the activity is already finishing this does nothing. Otherwise it hides the loading
     * overlay, marks the survey skipped, records success as the closed state and forwards the
     * result. It then adds a finish view showing afterSubmitText, or empty text when no content is
     * loaded, whose close button finishes the activity.
     */
    public SubmitCallback submitCallback = new SubmitCallback() {
        @Override
        public void onSubmitted(boolean success) {
            if (isFinishing()) {
                return;
            }
            getLoadingView(JalroDexActivity.this).hide();

            SurveyManager.getInstance().setSkipped(true);
            SurveyManager.getInstance().setClosed(success);
            SurveyManager.getInstance().notifyResult(success);

            getFinishView(JalroDexActivity.this).show(getSurveyContent(JalroDexActivity.this) == null ? "" : getSurveyContent(JalroDexActivity.this).afterSubmitText, getFinishListener(JalroDexActivity.this));
        }
    };


    /**
     * On each ACTION_DOWN: if a focused EditText is touched outside its bounds, the keyboard is
     * hidden and focus cleared; if the focused view is not an EditText, or nothing has focus, the
     * keyboard is hidden; a touch inside the focused EditText leaves the keyboard up. The event
     * always goes on to super, so normal dispatch continues.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if(isTouchOutside(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
                // v is non-null here because isTouchOutside returns true only for an EditText.
                v.clearFocus();
            } else if(!(v instanceof EditText)) {
                //Hide input method on clicking on other views.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when v is an EditText and the touch falls outside its rectangle in window
     * coordinates; any other view, including null, gives false. The bounds are strict, so an edge
     * counts as outside: with left 100 and width 200, x of 100 or 300 is outside while 101 is
     * inside.
     */
    public final boolean isTouchOutside(View v, MotionEvent ev) {
        if(v instanceof EditText) {
            int[] location = new int[]{0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
        }
        return false;
    }

    public ResearchFinishView.FinishListener finishListener = new ResearchFinishView.FinishListener() {
        @Override
        public void onCloseClick() {
            finish();
        }
    };

    /**
     * A head click closes the activity. A foot click is ignored while any required question is
     * unanswered; otherwise the list scrolls back to the top and the answers are submitted.
     */
    public SurveyAdapter.ActionListener listListener = new SurveyAdapter.ActionListener() {
        @Override
        public void onHeadClick() {
            finish();
        }

        @Override
        public void onFootClick() {
            if (!getRequiredItems(JalroDexActivity.this).isEmpty()) {
                return;
            }
            if (getRecyclerView(JalroDexActivity.this) != null) {
                getRecyclerView(JalroDexActivity.this).smoothScrollToPosition(0);
            }
            submitFor(JalroDexActivity.this);
        }
    };


    /**
     * Row callbacks from the adapter. Indices are positions in items, so index 0 (head) and the
     * last index (foot) are skipped before anything is recorded.
     */
    public SurveyAdapter.AnswerListener itemListener = new SurveyAdapter.AnswerListener() {

        @Override
        public void onTextChanged(String text) {
            // Shows the text in the PicDetailView overlay, which is created on first use.
            getPicDetailView(JalroDexActivity.this).show(text);
        }

        @Override
        public void onOptionTextChanged(int index, String text) {
            if (index == 0 || index == getItems(JalroDexActivity.this).size() - 1) {
                return;
            }
            recordTextAnswerFor(JalroDexActivity.this, index, text);
        }

        @Override
        public void onOptionSelected(int questionIndex) {
            if (questionIndex == 0 || questionIndex == getItems(JalroDexActivity.this).size() - 1) {
                return;
            }
            refreshRequirementAt(JalroDexActivity.this, questionIndex);
        }
    };

    /**
     * Back closes the activity without submitting.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.activityJalroDex);
        recyclerView = findViewById(ResourceIds.recyclerView);
        // Only a fresh start clears the shared text answers; a recreation with saved state keeps
        // them.
        if (savedInstanceState == null) {
            textAnswers.clear();
        }
        initSurvey();
    }

    public static ResearchLoadingView getLoadingView(JalroDexActivity activity) {
        return activity.ensureLoadingView();
    }

    /**
     * Reports the open to SurveyManager, then copies the survey and content ids into a new request
     * with region, language, device model and OS version. It then loads the content for contentId.
     * With no content the activity finishes without building a list; otherwise buildItems fills
     * and attaches the list.
     */
    public final void initSurvey() {
        SurveyManager.getInstance().reportOpened();

        // 记录请求ID
        surveyId = SurveyManager.getInstance().getSid();
        contentId = SurveyManager.getInstance().getCid();
        // 构造提交数据模型
        answerRequest = new SendSurveyAnsRequest();
        answerRequest.sid = Integer.toString(surveyId);
        answerRequest.cid = Integer.toString(contentId);
        answerRequest.rc = DeviceInfo.getRegionCode();
        answerRequest.lc = DeviceInfo.getLanguageCode();
        answerRequest.device = DeviceInfo.getDeviceModel();
        answerRequest.osVer = DeviceInfo.getOsVersion();

        surveyContent = SurveyManager.getInstance().findContent(contentId);
        if (surveyContent == null) {
            finish();
        } else {
            buildItems();
        }
    }

    /**
     * Attaches a vertical adapter over items with both listener objects. The footer's selected
     * state starts from requiredItems, so a survey with no required questions can be submitted at
     * once.
     */
    public final void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SurveyAdapter(this, items, listListener, itemListener);
        recyclerView.setAdapter(adapter);
        adapter.setFooterSelected(requiredItems.isEmpty());
    }

    /**
     * Builds head, questions, foot in that order, the index layout that every other method relies
     * on. Each requireAsk question starts in requiredItems as unanswered, and a question marked
     * random has its option list reordered in place before the rows are added.
     */
    public final void buildItems() {
        items = new ArrayList<>();
        RvHeadItem head = new RvHeadItem();
        head.title = surveyContent.title;
        head.desc = surveyContent.desc;
        items.add(head);
        for (RvQuestionItem item : surveyContent.quesList) {
            if (item.requireAsk) {
                requiredItems.add(item);
            }
            // 打乱选项顺序
            if (item.random) {
                List<Option> options = item.options;
                if (options != null) {
                    int size = options.size();
                    Random random = new Random();
                    // Moves each of the first (size + 1) / 2 slots to a random position; for 5
                    // options that is 3 moves. After remove the list holds size - 1 items, so an
                    // index of size - 1 appends at the end and stays valid.
                    for (int i = 0; i < (size + 1) / 2; i++) {
                        int index = random.nextInt(size);
                        options.add(index, options.remove(i));
                    }
                }
            }
        }
        items.addAll(surveyContent.quesList);
        RvFootItem foot = new RvFootItem();
        foot.endText = surveyContent.endText;
        items.add(foot);
        setupAdapter();
    }

    /**
     * Creates the picture overlay on first use, adds it full screen over the content, and returns
     * that same instance on later calls.
     */
    public final PicDetailView ensurePicDetailView() {
        if (picDetailView == null) {
            picDetailView = new PicDetailView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(picDetailView, lp);
        }
        return picDetailView;
    }

    public static PicDetailView getPicDetailView(JalroDexActivity activity) {
        return activity.ensurePicDetailView();
    }

    public static ResearchFinishView.FinishListener getFinishListener(JalroDexActivity activity) {
        return activity.finishListener;
    }

    public static ResearchFinishView getFinishView(JalroDexActivity activity) {
        return activity.createFinishView();
    }

    /**
     * Same lazy pattern as ensurePicDetailView: one full-screen loading overlay per activity,
     * created on the first call.
     */
    public final ResearchLoadingView ensureLoadingView() {
        if (loadingView == null) {
            loadingView = new ResearchLoadingView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(loadingView, params);
        }
        return loadingView;
    }

    /**
     * Unlike the loading and picture overlays this view is not cached, so each call adds another
     * full-screen finish view.
     */
    public final ResearchFinishView createFinishView() {
        ResearchFinishView finishView = new ResearchFinishView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(finishView, params);
        return finishView;
    }

    /**
     * This and the other static accessors are how the listener objects reach this activity's
     * fields and methods.
     */
    public static HashSet getRequiredItems(JalroDexActivity activity) {
        return activity.requiredItems;
    }

    public static RecyclerView getRecyclerView(JalroDexActivity activity) {
        return activity.recyclerView;
    }

    /**
     * Stores or clears the typed answer for the row at questionIndex and updates its required
     * state. Empty text removes the entry and marks the question unanswered; any other text is
     * stored and marks it answered. Rows that are not questions are ignored, and text is expected
     * to be non-null.
     */
    public final void recordTextAnswer(int questionIndex, String text) {
        if (!(items.get(questionIndex) instanceof RvQuestionItem)) {
            return;
        }

        RvQuestionItem questionItem = (RvQuestionItem) items.get(questionIndex);
        if (text.length() == 0) {
            textAnswers.remove(questionIndex);
            updateRequiredItem(questionItem, false);
        } else if (text.length() > 0) {
            textAnswers.put(questionIndex, text);
            updateRequiredItem(questionItem, true);
        }
    }

    public static void recordTextAnswerFor(JalroDexActivity activity, int questionIndex, String text) {
        activity.recordTextAnswer(questionIndex, text);
    }

    /**
     * Recounts the selected options of the question at questionIndex. Type 1 counts as answered
     * with exactly one selection and unanswered with none; more than one is only logged and leaves
     * the required state unchanged. Type 2 is answered with one or more selections. Other types
     * are left alone, and types 1 and 2 expect a non-null options list.
     */
    public final void updateChoiceRequirement(int questionIndex) {
        if (!(items.get(questionIndex) instanceof RvQuestionItem)) {
            return;
        }
        RvQuestionItem questionItem = (RvQuestionItem) items.get(questionIndex);
        if (questionItem.type == 1) {
            int count = 0;
            for (Option opt : questionItem.options) {
                if (opt.isSelected) {
                    ++count;
                }
            }
            if (count == 0) {
                updateRequiredItem(questionItem, false);
            } else if (count == 1) {
                updateRequiredItem(questionItem, true);
            } else if (count > 1) {
                Log.e("JalroDexActivity", "SingleChoice more than one");
            }
        } else if (questionItem.type == 2) {
            int count = 0;
            for (Option opt : questionItem.options) {
                if (opt.isSelected) {
                    ++count;
                }
            }
            if (count == 0) {
                updateRequiredItem(questionItem, false);
            } else if (count > 0) {
                updateRequiredItem(questionItem, true);
            }
        }
    }

    public static void refreshRequirementAt(JalroDexActivity activity, int questionIndex) {
        activity.updateChoiceRequirement(questionIndex);
    }

    /**
     * 根据问答状态更新必答项集合
     *
     * @param answerItem 问题条目
     * @param answered   问题是否已回答
     */
    public final void updateRequiredItem(RvQuestionItem answerItem, boolean answered) {
        if (!answerItem.requireAsk) {
            return;
        }
        // Nothing required is pending, so a new answer changes nothing and the footer stays
        // selected.
        if ((requiredItems.isEmpty() && answered)) {
            return;
        }
        // Removing an answered question refreshes the footer only when it was the last one
        // pending. Re-adding an unanswered question always refreshes it, and the set ignores a
        // duplicate add.
        if (answered) {
            requiredItems.remove(answerItem);
            if (!requiredItems.isEmpty()) {
                return;
            }
        } else {
            requiredItems.add(answerItem);
        }
        // Before setupAdapter runs there is no adapter to update.
        if (adapter != null) {
            adapter.setFooterSelected(requiredItems.isEmpty());
        }
    }

    /**
     * Builds one AnswerModel for each question row, from index 1 to size - 2, casting each row to
     * RvQuestionItem, and submits them with submitCallback. Types 1 and 2 send the chosen options,
     * type 3 sends the stored text, and any other type sends an empty array. The submitted flag
     * makes any later call do nothing once the first has handed off the request.
     */
    public final void submitAnswers() {
        if (submitted) {
            return;
        }
        getLoadingView(this).show();
        for (int i = 1; i < items.size() - 1; ++i) {
            AnswerModel answerModel = new AnswerModel();
            RvQuestionItem questionItem = (RvQuestionItem) items.get(i);
            List<String> answers = new ArrayList<>();
            answerModel.type = questionItem.type;
            answerModel.title = questionItem.title;
            switch (questionItem.type) {
                case 1:
                case 2:
                    for (Option opt : questionItem.options) {
                        if (opt.isSelected) {
                            // An option with null or empty content is reported by its imgUrl
                            // instead. Example: A selected, image-only B selected, C not selected
                            // gives selOp [A, B's imgUrl].
                            if (opt.content != null && !opt.content.equals("")) {
                                answers.add(opt.content);
                            } else {
                                answers.add(opt.imgUrl);
                            }
                        }
                    }
                    // A question with no selection still sends one empty string rather than an
                    // empty array.
                    if (answers.size() == 0) {
                        answers.add("");
                    }
                    break;
                case 3:
                    // textAnswers uses the same row index i that recordTextAnswer stored under.
                    if (textAnswers.get(i) == null) {
                        answers.add("");
                    } else {
                        answers.add(textAnswers.get(i));
                    }
                default:
                    break;
            }
            answerModel.selOp = answers.toArray(new String[answers.size()]);
            answerModels.add(answerModel);
        }
        // answerModels is a field that every call appends to, so the submitted flag set below is
        // also what stops a second copy of every answer from being appended.
        answerRequest.answers = answerModels;
        SurveyManager.getInstance().submitAnswer(answerRequest, submitCallback);
        submitted = true;
    }

    public static void submitFor(JalroDexActivity activity) {
        activity.submitAnswers();
    }

    public static List getItems(JalroDexActivity activity) {
        return activity.items;
    }

    /**
     * Returns the stored text for a row index, or an empty string when none is stored.
     */
    public static String getTextAnswer(int index) {
        String name = textAnswers != null ? textAnswers.get(index) : null;
        name = name == null ? "" : name;
        return name;
    }

    public static SurveyContent getSurveyContent(JalroDexActivity context) {
        return context.surveyContent;
    }
}
