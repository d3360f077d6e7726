/*
 * Binds the sticker panel's views from a root view into fields of an EditStickerPanel and wires
 * one click handler; unbind reverses both. The constructor looks up each id under source, casts it
 * to the field's type and stores it on the panel. The none image also gets a debounced click
 * listener that calls callSelectNone on the panel. The binding keeps the panel and that one view
 * so unbind can null the panel's fields and detach the listener. Unbind works once and throws on a
 * second call.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditStickerPanel_ViewBinding implements Unbinder {
    /**
     * Panel whose fields are filled; it is null once unbind has run, which is how a repeated
     * unbind is detected.
     */
    private EditStickerPanel stickerPanel;

    /**
     * Kept only so unbind can remove the click listener set in the constructor, since the panel's
     * fields alone are nulled there.
     */
    private View noneView;

    /**
     * Runs only after the panel's layout is inflated under source: each lookup throws
     * IllegalStateException naming the quoted field if the id is missing or its view has another
     * type, so the panel is never left holding a silently null view.
     */
    public EditStickerPanel_ViewBinding(EditStickerPanel stickerPanel, View source) {
        this.stickerPanel = stickerPanel;

        stickerPanel.mClStickerPanel = Utils.findRequiredViewAsType(source, R.id.cl_figure_panel, "field 'mClStickerPanel'", ConstraintLayout.class);
        stickerPanel.mSbBrighten = Utils.findRequiredViewAsType(source, R.id.sb_figure_brighten, "field 'mSbBrighten'", AdjustBubbleSeekBar.class);
        stickerPanel.mSbEditBlend = Utils.findRequiredViewAsType(source, R.id.sb_figure_edit_blend, "field 'mSbEditBlend'", AdjustBubbleSeekBar.class);
        stickerPanel.mSbEraser = Utils.findRequiredViewAsType(source, R.id.sb_figure_eraser, "field 'mSbEraser'", AdjustBubbleSeekBar.class);
        stickerPanel.mSbBlur = Utils.findRequiredViewAsType(source, R.id.sb_figure_blur, "field 'mSbBlur'", AdjustBubbleSeekBar.class);
        stickerPanel.mSbRotateY = Utils.findRequiredViewAsType(source, R.id.sb_figure_rotateY, "field 'mSbRotateY'", AdjustBubbleSeekBar.class);
        stickerPanel.mSbRotateX = Utils.findRequiredViewAsType(source, R.id.sb_figure_rotateX, "field 'mSbRotateX'", AdjustBubbleSeekBar.class);
        stickerPanel.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_figure_sticker, "field 'menusRv'", SmartRecyclerView.class);
        stickerPanel.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_figure_tab, "field 'tabRv'", SmartRecyclerView.class);
        stickerPanel.mRvEditMenus = Utils.findRequiredViewAsType(source, R.id.rv_figure_edit_menus, "field 'mRvEditMenus'", RecyclerView.class);
        stickerPanel.mRvFigureMenu = Utils.findRequiredViewAsType(source, R.id.rv_figure_menu, "field 'mRvFigureMenu'", RecyclerView.class);
        stickerPanel.mClSticker = Utils.findRequiredViewAsType(source, R.id.cl_figure_sticker, "field 'mClSticker'", ConstraintLayout.class);
        stickerPanel.mLlMenu = Utils.findRequiredViewAsType(source, R.id.ll_figure_menu, "field 'mLlMenu'", LinearLayout.class);
        stickerPanel.mLlEdit = Utils.findRequiredViewAsType(source, R.id.ll_figure_edit, "field 'mLlEdit'", ConstraintLayout.class);
        stickerPanel.mLlReshape = Utils.findRequiredViewAsType(source, R.id.ll_figure_reshape, "field 'mLlReshape'", LinearLayout.class);
        stickerPanel.mLlRotate = Utils.findRequiredViewAsType(source, R.id.ll_figure_rotate, "field 'mLlRotate'", LinearLayout.class);
        stickerPanel.mLlErase = Utils.findRequiredViewAsType(source, R.id.ll_figure_erase, "field 'mLlErase'", LinearLayout.class);
        stickerPanel.mIvErase = Utils.findRequiredViewAsType(source, R.id.iv_figure_eraser, "field 'mIvErase'", ImageView.class);
        // The none view is found without a cast first because it serves two bindings, the noneIv
        // field and the click handler, and the description string names both for the error
        // message.
        View callSelectNoneIv = Utils.findRequiredView(source, R.id.iv_figure_none, "field 'noneIv' and method 'callSelectNone'");
        stickerPanel.noneIv = Utils.castView(callSelectNoneIv, R.id.iv_figure_none, "field 'noneIv'", ImageView.class);
        noneView = callSelectNoneIv;
        // Debounced so that a second tap arriving before the listener re-enables is dropped, and
        // callSelectNone does not run twice for one rapid double tap.
        callSelectNoneIv.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                stickerPanel.callSelectNone();
            }
        });
    }

    @Override
    public void unbind() {
        // Copies the panel to a local and nulls the field before clearing, so a second unbind sees
        // null and throws rather than clearing twice.
        EditStickerPanel stickerPanel = this.stickerPanel;
        if (stickerPanel == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.stickerPanel = null;

        stickerPanel.mClStickerPanel = null;
        stickerPanel.mSbBrighten = null;
        stickerPanel.mSbEditBlend = null;
        stickerPanel.mSbEraser = null;
        stickerPanel.mSbBlur = null;
        stickerPanel.mSbRotateY = null;
        stickerPanel.mSbRotateX = null;
        stickerPanel.menusRv = null;
        stickerPanel.tabRv = null;
        stickerPanel.mRvEditMenus = null;
        stickerPanel.mRvFigureMenu = null;
        stickerPanel.mClSticker = null;
        stickerPanel.mLlMenu = null;
        stickerPanel.mLlEdit = null;
        stickerPanel.mLlReshape = null;
        stickerPanel.mLlRotate = null;
        stickerPanel.mLlErase = null;
        stickerPanel.mIvErase = null;
        stickerPanel.noneIv = null;

        // The anonymous listener captures stickerPanel, so leaving it on the view would keep the
        // panel reachable after unbind.
        noneView.setOnClickListener(null);
        noneView = null;
    }
}
