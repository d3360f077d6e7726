/*
 * Lets the user pick one or more reasons from a list and submit them for tracking. onCreate sets
 * the layout, finds the views and sets up the list. The choice group is fetched from
 * UninstallConfigManager through ThreadUtil.runOnBackground and shown through
 * ThreadUtil.runOnMain. Adapter callbacks and the InputDialog opened for the "Others" choice keep
 * selectedBeans in step with the list, and every change updates the submit button's background and
 * selected flag. submit uses that flag as its gate, tracks each chosen name, sends the free text
 * of an "Others" choice, then shows a toast and closes.
 */
package app.uninstall.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prilaren.uninstall.activity.UninstallActivity;
import com.prilaren.uninstall.bean.ChoiceBean;
import com.prilaren.uninstall.bean.ChoiceGroup;
import com.prilaren.uninstall.bean.ProblemBean;

import app.feedback.core.EventTracker;
import app.uninstall.DimenIds;
import app.uninstall.LayoutIds;
import app.uninstall.StringIds;
import app.uninstall.ViewIds;
import app.uninstall.adapter.ChoiceAdapter;
import uninstall.config.UninstallConfigManager;
import uninstall.event.UninstallEventTracker;
import uninstall.util.ThreadUtil;
import uninstall.util.ThrottleUtil;
import uninstall.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UninstallMoreDialog extends BaseDialog {
    public final UninstallActivity activity;
    /**
     * The chosen items in selection order. Removals match entries by equals.
     */
    public final List<ChoiceBean> selectedBeans = new ArrayList<>();
    public ChoiceAdapter adapter;
    public ImageView closeButton;
    public TextView submitButton;
    public TextView titleView;
    public RecyclerView recyclerView;
    /**
     * Supplies the title that prefixes the free-text feedback in submit.
     */
    public final ProblemBean problem;

    public UninstallMoreDialog(UninstallActivity context, ProblemBean problem) {
        super(context);
        this.activity = context;
        this.problem = problem;
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    private void showGroup(ChoiceGroup group, List<ChoiceBean> beans) {
        // The group may arrive after the activity is finishing or destroyed; views are not touched
        // then.
        if (isActivityInvalid()) {
            return;
        }

        titleView.setText(group.getTitleByLanguage());
        adapter.setData(beans);
    }

    private void loadGroup() {
        ChoiceGroup group = UninstallConfigManager.getInstance().getChoiceGroup();
        // With no group, nothing is posted to the main thread and the list stays as the layout
        // leaves it.
        if (group == null) {
            return;
        }

        // The bean list is read during the background call and handed, together with the group, to
        // the main-thread step.
        List<ChoiceBean> beans = group.getBeans();
        ThreadUtil.runOnMain(() -> showGroup(group, beans));
    }

    public final boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public final void bindListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    public final void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        {
            layoutManager.setOrientation(RecyclerView.VERTICAL);
        }
        recyclerView.setLayoutManager(layoutManager);
        // Turning off change animations stops a row from flashing when its selected state is
        // redrawn.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        adapter = new ChoiceAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ChoiceAdapter.ChoiceListener() {
            @Override
            public void onSelected(int pos, ChoiceBean bean) {
                // the "Others" option asks for free text first
                if ("Others".equals(bean.name)) {
                    showInputDialog(pos, bean);
                } else {
                    // Any other choice goes straight into the selection and enables the submit
                    // button.
                    selectedBeans.add(bean);
                    updateSubmitButton();
                }
            }

            @Override
            public void onDeselected(int pos, ChoiceBean bean) {
                // List.remove(Object) drops the first equal entry; once the list is empty, the
                // button goes back to its disabled background.
                selectedBeans.remove(bean);
                updateSubmitButton();
            }
        });

        // Loading is started last, so the adapter and its listener already exist when showGroup
        // calls setData.
        ThreadUtil.runOnBackground(this::loadGroup);
    }

    public final void initViews() {
        titleView = findViewById(ViewIds.choiceTitle);
        closeButton = findViewById(ViewIds.choiceClose);
        submitButton = findViewById(ViewIds.choiceSubmit);
        recyclerView = findViewById(ViewIds.choiceList);

        initRecyclerView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.dialogChoice);
        initViews();
        bindListeners();
    }

    public final void showInputDialog(int pos, ChoiceBean bean) {
        // The input is prefilled with the bean's current content, so reopening "Others" shows the
        // text entered last time.
        InputDialog dialog = new InputDialog(activity, bean.content);
        dialog.setListener(new InputDialog.InputCallback() {
            @Override
            public void onSubmit(String content) {
                // The text is stored even when it is empty. Empty text deselects and removes the
                // row; other text selects the row and adds it once, with the contains check
                // preventing duplicates when the text is edited again.
                bean.content = content;
                if (TextUtils.isEmpty(content)) {
                    adapter.deselect(pos, bean);
                    selectedBeans.remove(bean);
                } else {
                    adapter.select(pos, bean);
                    if (!selectedBeans.contains(bean)) {
                        selectedBeans.add(bean);
                    }
                }
                updateSubmitButton();
            }

            @Override
            public void onCancel() {
            }
        });

        // The dialog is added through the activity's fragment manager under the tag
        // "UninstallInputDialog" and put on the back stack, so the back key pops it.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, "UninstallInputDialog");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public final void submit() {
        if (!ThrottleUtil.isIntervalElapsed(300L)) {
            return;
        }

        // The selected flag is set only by updateSubmitButton and means the selection is
        // non-empty, so an empty selection never submits.
        if (!submitButton.isSelected()) {
            return;
        }

        // One option event for each selected entry, including an "Others" entry whether or not it
        // has text.
        for (ChoiceBean bean : selectedBeans) {
            UninstallEventTracker.trackProblemOption(bean.name);
        }

        // Only the first "Others" entry with text is sent, then the loop stops. The payload is the
        // problem title in parentheses followed by the text, e.g. title "Slow" and text "too big"
        // give "(Slow)too big". A failure is only logged, so the toast and dismissal below still
        // run.
        for (ChoiceBean bean : selectedBeans) {
            if ("Others".equals(bean.name) && !TextUtils.isEmpty(bean.content)) {
                try {
                    UninstallEventTracker.trackProblemSubmitSuccess();
                    String titleKey = problem.title;
                    String other = "(" + titleKey + ")";
                    other = other + bean.content;

                    EventTracker.getInstance().setType(1L);
                    EventTracker.getInstance().send(other);
                } catch (Exception e) {
                    Log.e("UninstallMoreFeatureDia", "onClickSubmitBtn: ", e);
                }
                break;
            }
        }

        // The success toast and closing happen whether or not any free text was sent.
        ToastUtil.show2(getContext().getString(StringIds.submitSuccess));
        dismiss();
    }

    public final void updateSubmitButton() {
        // The background and the selected flag always change together, and submit depends on the
        // flag.
        if (selectedBeans.isEmpty()) {
            submitButton.setBackgroundResource(DimenIds.submitDisabledBg);
            submitButton.setSelected(false);
        } else {
            submitButton.setBackgroundResource(DimenIds.submitEnabledBg);
            submitButton.setSelected(true);
        }
    }
}
