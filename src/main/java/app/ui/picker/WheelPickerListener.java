/*
 * Receives index changes from WheelScroller; either index may be -1.
 */
package app.ui.picker;

import com.weltetec.xt.view.picker.WheelPicker;

public interface WheelPickerListener {
    void onItemSelected(WheelPicker picker, int oldIndex, int newIndex);
}
