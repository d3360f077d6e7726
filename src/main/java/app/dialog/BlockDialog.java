/*
 * Shows the block layout as an overlay over an activity, adding nothing beyond that layout and a
 * false constructor flag.
 */
package app.dialog;

import android.app.Activity;

import com.cherisher.face.beauty.editor.R;

public class BlockDialog extends OverlayDialog {
    public BlockDialog(Activity activity) {
        super(activity, false);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_block;
    }

}
