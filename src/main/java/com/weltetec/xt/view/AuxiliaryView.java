/*
 * Builds one tappable menu tile from an AuxiliaryMenuBean: an icon, a spinning loading image, a
 * label, a "new" tag and a pro badge. setMenuBean binds the bean. It loads a remote image through
 * Glide, showing the spinner until the load ends, or else falls back to the bean's local drawable
 * resource. The "new" state is shared with NewPackHelper through read marks keyed by "main" and
 * the menu id. Both setMenuBean and onClick set those marks or read them. Clicks are throttled and
 * forwarded to the OnMenuClickListener. refreshProBadge does nothing until a non-null bean has
 * been set.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltetec.xt.bean.AuxiliaryMenuBean;
import com.weltetec.xt.bean.LocalizedText;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.resource.ImagePathHelper;
import app.util.ThreadUtils;
import app.util.ClickThrottle;

public class AuxiliaryView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Looked up once in initViews; findViewById yields null for an id missing from the layout,
     * which is why every use checks for null.
     */
    ImageView icon;
    ImageView loadingView;
    TextView label;
    ImageView tagView;
    ImageView proBadge;

    /**
     * Null until setMenuBean; its newMenu flag is cleared in place once a read mark is found for
     * its menuId.
     */
    AuxiliaryMenuBean menuBean;

    OnMenuClickListener listener;

    public AuxiliaryView(Context context) {
        this(context, null);
    }

    public AuxiliaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so the layout is inflated exactly once per instance.
     */
    public AuxiliaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The two-argument inflate attaches the inflated children directly to this layout.
        LayoutInflater.from(getContext()).inflate(com.cherisher.face.beauty.editor.R.layout.view_auxiliary, this);
        icon = findViewById(com.cherisher.face.beauty.editor.R.id.iv_auxiliary);
        loadingView = findViewById(com.weltetec.moledetect.R.id.iv_loading);
        label = findViewById(com.cherisher.face.beauty.editor.R.id.tv_auxiliary);
        proBadge = findViewById(com.cherisher.face.beauty.editor.R.id.iv_pro);
        tagView = findViewById(com.cherisher.face.beauty.editor.R.id.iv_tag);

        setOnClickListener(this);
    }

    /**
     * Clears any earlier animation first so calls do not stack, then spins the view about its
     * centre at 1000 ms per turn; 1000 repeats plus the first run gives 1001 turns, about 16.7
     * minutes, before it stops.
     */
    private void startLoadingAnimation(View view) {
        view.clearAnimation();
        Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(1000);
        view.startAnimation(animation);
    }

    /**
     * Recomputes only the pro badge, taking VIP state from the caller, and can hide it as well as
     * show it. A "new" tag wins over the badge: with pro=true, no VIP and an unread new menu the
     * badge is GONE, and once the read mark exists it turns VISIBLE.
     */
    public void refreshProBadge(boolean isMainVipExist) {
        if (proBadge == null || menuBean == null) {
            return;
        }
        boolean isReadMark = NewPackHelper.isRead("main", String.valueOf(menuBean.menuId));
        boolean isNewTag = menuBean.newMenu;
        if (isReadMark) {
            menuBean.newMenu = false;
            isNewTag = false;
        }
        boolean showProBadge = !isNewTag && !isMainVipExist && menuBean.pro;
        proBadge.setVisibility(showProBadge ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Waits 200 ms so the spinner restarts only if it is still visible in a shown hierarchy,
        // undoing the clearAnimation done on detach.
        ThreadUtils.postDelayed(() -> {
            if (loadingView != null && loadingView.isShown()) {
                startLoadingAnimation(loadingView);
            }
        }, 200);
    }

    @Override
    public void onClick(View v) {
        // When ClickThrottle.canClick(1200) is false the click is dropped before any read mark or
        // listener call.
        if (!ClickThrottle.canClick(1200)) {
            return;
        }
        if (menuBean == null) {
            return;
        }
        // The read mark is stored and the tag hidden, but newMenu stays true on the bean until the
        // next setMenuBean or refreshProBadge sees the mark; the pro badge is not updated here.
        if (menuBean.newMenu) {
            NewPackHelper.markRead("main", String.valueOf(menuBean.menuId));
            if (tagView != null) {
                tagView.setVisibility(GONE);
            }
        }
        // The listener gets the bean on every accepted click, new or not.
        if (listener != null) {
            listener.onMenuClick(menuBean);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the spinner while off-window; onAttachedToWindow restarts it if still shown.
        super.onDetachedFromWindow();
        if (loadingView != null) {
            loadingView.clearAnimation();
        }
    }

    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null bean hides the whole tile and returns at once, leaving the child views as they were.
     */
    public void setMenuBean(AuxiliaryMenuBean menuBean) {
        this.menuBean = menuBean;
        if (menuBean == null) {
            setVisibility(GONE);
            return;
        }
        if (icon != null) {
            LocalizedText netText = menuBean.netText;
            // The localized network text, when present, is preferred over the plain text field.
            label.setText(netText != null ? netText.getShowText() : menuBean.text);
        }
        if (icon != null) {
            // An image id of 0 means no local resource, giving a null fallback drawable.
            Drawable localDrawable = menuBean.image == 0
                    ? null : AppCompatResources.getDrawable(getContext(), menuBean.image);
            // A non-empty local network image path takes priority over the resource; Glide shows
            // localDrawable when the model is null or the load fails.
            if (!TextUtils.isEmpty(menuBean.getLocalNetImage())) {
                String image = ImagePathHelper.resolvePath(menuBean.getLocalNetImage());
                if (loadingView != null) {
                    loadingView.setVisibility(VISIBLE);
                    startLoadingAnimation(loadingView);
                }
                Glide.with(getContext()).load(image)
                        .fallback(localDrawable)
                        .error(localDrawable)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false in both callbacks lets Glide still apply the
                                // error drawable or the loaded image to the icon; only the spinner
                                // is stopped and hidden.
                                if (loadingView != null) {
                                    loadingView.clearAnimation();
                                    loadingView.setVisibility(GONE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (loadingView != null) {
                                    loadingView.clearAnimation();
                                    loadingView.setVisibility(GONE);
                                }
                                return false;
                            }
                        })
                        .into(icon);
            } else if (localDrawable != null) {
                // With neither a network path nor a resource, Glide is not called and the icon
                // keeps whatever it showed before.
                Glide.with(getContext()).load(localDrawable).into(icon);
            }
        }
        // Same read-mark handling as refreshProBadge, so a menu already opened never shows its tag
        // again.
        boolean isReadMark = NewPackHelper.isRead("main", String.valueOf(menuBean.menuId));
        boolean isNewTag = menuBean.newMenu;
        if (isReadMark) {
            menuBean.newMenu = false;
            isNewTag = false;
        }
        // Pro state comes from VipManager here, whereas refreshProBadge takes it from the caller.
        boolean showProBadge = !isNewTag && !VipManager.getInstance().isProUser() && menuBean.pro;
        // Views are only made VISIBLE here; hiding the tag is left to onClick and hiding the badge
        // to refreshProBadge.
        if (isNewTag && tagView != null) {
            tagView.setVisibility(VISIBLE);
        }
        if (showProBadge && proBadge != null) {
            proBadge.setVisibility(VISIBLE);
        }
    }

    public interface OnMenuClickListener {
        void onMenuClick(AuxiliaryMenuBean menuBean);
    }
}
