/*
 * Drives a RecyclerView survey made of a header item, question items of three kinds and a footer
 * item. getItemViewType maps each item to a view type, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder hands the position to that holder's bind. Question holders build
 * their option or text-entry child views at bind time and report input through AnswerListener,
 * keyed by adapter position. Header image taps and footer action taps go to ActionListener
 * instead. The bind methods check positions, so they expect the header at index 0 and the footer
 * at the last index, with footerSelected and one fade-in animation shared by all holders.
 */
package jalrodex.survey.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.prilaren.jalrodex.JalroDexActivity;
import com.prilaren.jalrodex.data.model.Option;
import com.prilaren.jalrodex.data.model.RvBaseItem;
import com.prilaren.jalrodex.data.model.RvFootItem;
import com.prilaren.jalrodex.data.model.RvHeadItem;
import com.prilaren.jalrodex.data.model.RvQuestionItem;
import com.prilaren.jalrodex.views.FillBlankView;
import com.prilaren.jalrodex.views.MultiChoiceView;
import com.prilaren.jalrodex.views.SingleChoiceView;

import app.startup.res.R;
import app.startup.util.ClickUtil;
import app.startup.util.LocaleUtil;

import jalrodex.survey.viewholder.QuestionViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives header image taps and footer action taps; every call site null-checks it, so it may
     * be null.
     */
    private ActionListener listener;
    /**
     * Receives all question input; each call is null-checked, so a null listener just drops the
     * events.
     */
    private AnswerListener answerListener;
    private Context context;
    /**
     * Positions index straight into this list, and the head and foot checks assume the header sits
     * at 0 and the footer at size() - 1.
     */
    private List<RvBaseItem> items;
    /**
     * Read only by FootViewHolder.bind to set the action view's selected state; changed through
     * setFooterSelected, which also rebinds the footer.
     */
    private boolean footerSelected;
    /**
     * Loaded once in the constructor and started on whichever loading icon begins a load.
     */
    private final Animation fadeIn;

    public SurveyAdapter(Context context, List<RvBaseItem> items, ActionListener listener, AnswerListener answerListener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.answerListener = answerListener;
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    public interface ActionListener {
        void onHeadClick();
        void onFootClick();
    }

    /**
     * onTextChanged also carries preview image URLs from question titles and options;
     * onOptionSelected carries the question's adapter position, not an option index.
     */
    public interface AnswerListener {
        void onTextChanged(String text);
        void onOptionTextChanged(int position, String text);
        void onOptionSelected(int position);
    }

    public void bindImage(final ImageView imageView, final ImageView loadingIcon, String url) {
        // The tag holds the Glide target of this view's last request; holders are recycled, so
        // clearing it cancels an earlier load that could otherwise finish later and show a
        // previous question's image here.
        Object previous = imageView.getTag();
        if(previous instanceof SimpleTarget) {
            Glide.with(context).clear((SimpleTarget<?>) previous);
            imageView.setTag(null);
        }
        // A null or empty URL hides both the image and its loading icon, and no request is made.
        if(url != null && !url.equals("")) {
            imageView.setVisibility(View.VISIBLE);
            loadingIcon.setVisibility(View.VISIBLE);
            loadingIcon.startAnimation(fadeIn);
            SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // The icon stops animating and is hidden only once a drawable arrives.
                    imageView.setImageDrawable(resource);
                    loadingIcon.clearAnimation();
                    loadingIcon.setVisibility(View.GONE);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    // Glide calls this when the target is cleared, as by the clear above on
                    // rebind, so the view stops showing a drawable Glide has released.
                    imageView.setImageDrawable(null);
                }
            };
            // The target is stored before loading so the next bindImage on this view can find and
            // cancel it.
            imageView.setTag(target);
            Glide.with(context).load(url).into(target);
        } else {
            imageView.setVisibility(View.GONE);
            loadingIcon.setVisibility(View.GONE);
        }
    }

    // Required questions get a marker icon appended as an image span after the text.
    public void setRequiredText(boolean required, String quest, TextView textView) {
        if(required) {
            Drawable requiredDrawable = context.getResources().getDrawable(R.drawable.ic_required);
            // ImageSpan draws the drawable within its bounds, so without setBounds the icon would
            // take no space.
            requiredDrawable.setBounds(0, 0, requiredDrawable.getIntrinsicWidth(), requiredDrawable.getIntrinsicHeight());
            // The added space is the character the span replaces: "01. Q  " becomes "01. Q   ",
            // and index length - 1 is drawn as the required icon.
            String content = quest + " ";
            SpannableString imageSpan = new SpannableString(content);
            ImageSpan span = new ImageSpan(requiredDrawable, ImageSpan.ALIGN_BASELINE);
            imageSpan.setSpan(span, content.length() - 1, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(imageSpan);
        } else {
            textView.setText(quest);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header maps to 0 and question types 1, 2 and 3 keep their number; footers, other items
        // and questions of any other type all map to 4. Type 4 becomes a FootViewHolder, whose
        // bind skips every position but the last.
        if(items.get(position) instanceof RvHeadItem) {
            return 0;
        } else if (items.get(position) instanceof RvQuestionItem) {
            if(((RvQuestionItem) items.get(position)).type == 1) {
                return 1;
            } else if (((RvQuestionItem) items.get(position)).type == 2){
                return 2;
            } else if (((RvQuestionItem) items.get(position)).type == 3) {
                return 3;
            } else {
                return 4;
            }
        } else if (items.get(position) instanceof RvFootItem) {
            return 4;
        } else {
            return 4;
        }
    }

    public void setFooterSelected(boolean selected) {
        this.footerSelected = selected;
        // Only the last position is refreshed, relying on the footer being the final item.
        notifyItemChanged(items.size() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class; each holder's bind also checks the position itself.
        if(holder instanceof HeadViewHolder) {
            ((HeadViewHolder) holder).bind(position);
        } else if(holder instanceof SingleChoiceViewHolder) {
            ((SingleChoiceViewHolder) holder).bind(position);
        } else if(holder instanceof MultiChoiceViewHolder) {
            ((MultiChoiceViewHolder) holder).bind(position);
        } else if(holder instanceof FillBlankViewHolder) {
            ((FillBlankViewHolder) holder).bind(position);
        } else if(holder instanceof FootViewHolder) {
            ((FootViewHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 to 3 share one question layout and differ only in which holder fills its
        // container; the final branch covers 4 and any other value.
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey_head, parent, false);
            return new HeadViewHolder(view);
        } else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey_question, parent, false);
            return new SingleChoiceViewHolder(view);
        } else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey_question, parent, false);
            return new MultiChoiceViewHolder(view);
        } else if(viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey_question, parent, false);
            return new FillBlankViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_survey_foot, parent, false);
            return new FootViewHolder(view);
        }
    }

    public class HeadViewHolder extends RecyclerView.ViewHolder{

        public ImageView headImage;
        public TextView title;
        public TextView desc;

        public HeadViewHolder(@NonNull View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.iv_head);
            title = itemView.findViewById(R.id.tv_title);
            desc = itemView.findViewById(R.id.tv_desc);
        }

        public void bind(final int position) {
            // Only index 0 is bound; a header holder at any other position keeps whatever it
            // showed before.
            if(position != 0) {
                return;
            }
            final RvHeadItem headItem = (RvHeadItem) items.get(position);
            // A fresh click listener on each bind replaces the previous one.
            headImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onHeadClick();
                    }
                }
            });
            title.setText(headItem.title);
            desc.setText(headItem.desc);
        }
    }

    public class SingleChoiceViewHolder extends QuestionViewHolder {

        /**
         * Tracks the option views built for the current bind so the click handler can deselect the
         * others.
         */
        public List<SingleChoiceView> singleChoiceViews = new ArrayList<>();

        public SingleChoiceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(final int position) {
            // Header and footer positions are skipped.
            if(position == 0 || position == items.size() - 1) {
                return;
            }
            // The base holder's reset() runs first, then the tracked list is emptied so addOptions
            // sees it empty and builds views for this question.
            reset();

            if(singleChoiceViews != null) {
                singleChoiceViews.clear();
            }
            final RvQuestionItem questionItem = (RvQuestionItem) items.get(position);
            bindTitle(questionItem, position);
            addOptions(questionItem, position);
        }

        public final void addOptions(final RvQuestionItem questionItem, final int position) {
            // Returns without adding anything if option views are already tracked; bind empties
            // the list first, so on a normal bind the options are built.
            if(singleChoiceViews != null && singleChoiceViews.size() > 0) {
                return;
            }

            List<Option> options = questionItem.options;
            // One full-width view per option, added to the container in list order.
            for(Option option : options) {
                final SingleChoiceView singleChoiceView = new SingleChoiceView(context);
                ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(singleChoiceView, lay);
                singleChoiceViews.add(singleChoiceView);
                singleChoiceView.bind(option, new SingleChoiceView.SingleChoiceListener() {
                    @Override
                    public void onOptionClick(Option option) {
                        if(singleChoiceViews != null && singleChoiceViews.size() > 0) {
                            for(SingleChoiceView singleChoiceView : singleChoiceViews) {
                                // The comparison is by reference: each view whose Option is not
                                // the clicked instance is deselected, and the clicked view's own
                                // state is left to SingleChoiceView.
                                if(singleChoiceView.getOption() != option) {
                                    singleChoiceView.setSingleOptionSelected(false);
                                }
                            }
                        }
                        if(answerListener != null) {
                            // Reports the question's position captured at bind, not which option
                            // was chosen.
                            answerListener.onOptionSelected(position);
                        }
                    }

                    @Override
                    public void onPreviewClick(String imgUrl) {
                        if(answerListener != null) {
                            // Option image previews are forwarded through onTextChanged, the same
                            // path as the title's preview icon.
                            answerListener.onTextChanged(imgUrl);
                        }
                    }
                });
            }
        }

        public final void bindTitle(final RvQuestionItem questionItem, final int position) {
            String content = "";
            // The position doubles as the question number because the header is at 0; numbers
            // below 10 get a leading zero, so position 7 gives "07. Title  " and position 12 gives
            // "12. Title  ".
            if(position < 10) {
                content = "0" + position + ". " + questionItem.title + "  ";
            } else {
                content = position  + ". " + questionItem.title + "  ";
            }
            setRequiredText(questionItem.requireAsk, content, contentText);
            // The preview icon hides itself when the question has no image URL.
            bindImage(previewIcon, loadingIcon, questionItem.imgUrl);
            previewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(answerListener != null) {
                        answerListener.onTextChanged(questionItem.imgUrl);
                    }
                }
            });
        }
    }

    public class MultiChoiceViewHolder extends QuestionViewHolder {

        /**
         * Multi-choice option views for the current bind; nothing reads them after they are built
         * except the guard in addOptions.
         */
        public List<MultiChoiceView> multiChoiceViews = new ArrayList<>();

        public MultiChoiceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(final int position) {
            if(position == 0 || position == items.size() - 1) {
                return;
            }
            reset();

            if(multiChoiceViews != null) {
                multiChoiceViews.clear();
            }
            final RvQuestionItem questionItem = (RvQuestionItem) items.get(position);
            bindTitle(questionItem, position);
            addOptions(questionItem, position);
        }

        public final void addOptions(final RvQuestionItem questionItem, final int position) {
            // Same guard as the single-choice holder; bind empties the list first, so options are
            // rebuilt on each bind.
            if(multiChoiceViews != null && multiChoiceViews.size() > 0) {
                return;
            }

            List<Option> options = questionItem.options;
            for(Option option : options) {
                final MultiChoiceView multiChoiceView = new MultiChoiceView(context);
                ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(multiChoiceView, lay);
                multiChoiceViews.add(multiChoiceView);
                multiChoiceView.bind(option, new MultiChoiceView.MultiChoiceListener() {
                    @Override
                    public void onOptionClick(Option option) {
                        if(answerListener != null) {
                            // No other views are touched, so several options can stay selected;
                            // only the question position is reported.
                            answerListener.onOptionSelected(position);
                        }
                    }

                    @Override
                    public void onPreviewClick(String imgUrl) {
                        if(answerListener != null) {
                            answerListener.onTextChanged(imgUrl);
                        }
                    }
                });
            }
        }

        public final void bindTitle(final RvQuestionItem questionItem, final int position) {
            String content = "";
            if(position < 10) {
                content = "0" + position + ". " + questionItem.title + "";
            } else {
                content = position  + ". " + questionItem.title + "";
            }

            String language = LocaleUtil.getLanguage();
            // The check is an exact string match, so only "zh-CN" gets the fixed Chinese label;
            // every other language, "zh-TW" included, gets two spaces, as in "03. Title" becoming
            // "03. Title  ".
            if(language.equals("zh-CN")) {
                content = content + " (多选) ";
            } else {
                content = content + "  ";
            }
            setRequiredText(questionItem.requireAsk, content, contentText);
            bindImage(previewIcon, loadingIcon, questionItem.imgUrl);
            previewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(answerListener != null) {
                        answerListener.onTextChanged(questionItem.imgUrl);
                    }
                }
            });
        }
    }

    public class FillBlankViewHolder extends QuestionViewHolder{

        /**
         * Holds at most one view, since addFillBlank adds a single field per question.
         */
        public List<FillBlankView> fillBlankViews = new ArrayList<>();

        public FillBlankViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(final int position) {
            if(position == 0 || position == items.size() - 1) {
                return;
            }
            reset();
            if(fillBlankViews != null) {
                fillBlankViews.clear();
            }
            final RvQuestionItem questionItem = (RvQuestionItem) items.get(position);
            bindTitle(questionItem, position);
            addFillBlank(questionItem, position);
        }

        public final void addFillBlank(final RvQuestionItem questionItem, final int position) {
            // bind empties the list before this call, so the guard lets a new field be built on
            // each bind.
            if(fillBlankViews != null && fillBlankViews.size() > 0) {
                return;
            }
            final FillBlankView fillBlankView = new FillBlankView(context);
            ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(fillBlankView, lay);
            fillBlankViews.add(fillBlankView);
            // Initial text comes from JalroDexActivity.getTextAnswer(position), and edits go back
            // with the same position, so a recycled holder shows the answer stored for the
            // position it now binds.
            fillBlankView.showText(JalroDexActivity.getTextAnswer(position), new FillBlankView.TextChangeListener() {
                @Override
                public void onTextEdited(String s) {
                    if(answerListener != null) {
                        answerListener.onOptionTextChanged(position, s);
                    }
                }
            });
        }

        public final void bindTitle(final RvQuestionItem questionItem, final int position) {
            String content = "";
            if(position < 10) {
                content = "0" + position + ". " + questionItem.title + "  ";
            } else {
                content = position  + ". " + questionItem.title + "  ";
            }
            setRequiredText(questionItem.requireAsk, content, contentText);
            bindImage(previewIcon, loadingIcon, questionItem.imgUrl);
            previewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(answerListener != null) {
                        answerListener.onTextChanged(questionItem.imgUrl);
                    }
                }
            });
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder{

        public TextView endText;
        public TextView actionView;

        public FootViewHolder(@NonNull View itemView) {
            super(itemView);
            endText = itemView.findViewById(R.id.tv_end);
            actionView = itemView.findViewById(R.id.tv_action);
        }

        public void bind(int position) {
            // Only the last item is bound as a footer; type-4 holders at other positions are left
            // as they were.
            if(position != items.size() - 1) {
                return;
            }
            RvFootItem rvFootItem = (RvFootItem) items.get(position);
            endText.setText(rvFootItem.endText);
            // The selected state reflects footerSelected at bind time; setFooterSelected rebinds
            // this position to update it.
            actionView.setSelected(footerSelected);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is forwarded only when a listener exists and
                    // ClickUtil.isClickAllowed() returns true.
                    if(listener != null && app.startup.util.ClickUtil.isClickAllowed()) {
                        listener.onFootClick();
                    }
                }
            });
        }
    }
}
