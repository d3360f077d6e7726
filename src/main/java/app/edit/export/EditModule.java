/*
 * Holds an ImageEditActivity and an ImageDrawer for editing features to share, with onCreate and
 * onDestroy hooks that do nothing until a subclass overrides them.
 */
package app.edit.export;

import com.weltetec.xt.activity.image.ImageEditActivity;

import app.filter.round.ImageDrawer;

public class EditModule
{
    public ImageDrawer taskQueue;
    public ImageEditActivity activity;


    public EditModule(ImageEditActivity activity)
    {
        this.activity = activity;
    }

    public boolean isActivityGone()
    {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Returns an empty string rather than failing when no activity is held.
     */
    public String getStringRes(int resId)
    {
        String res = "";
        if (activity != null)
        {
            res = activity.getResources().getString(resId);
        }
        return res;
    }

    public void setTaskQueue(ImageDrawer drawer)
    {
        this.taskQueue = drawer;
    }

    public void onCreate()
    {

    }

    public void onDestroy()
    {
    }

}
