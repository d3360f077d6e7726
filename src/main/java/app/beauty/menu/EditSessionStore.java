/*
 * Keeps one editing session's state in static fields shared by every caller, and writes projects
 * and camera settings through ProjectStorage on background threads. A boolean preference stored
 * under has_project_editing marks an unfinished project. restoreLastProject reads that flag, loads
 * the saved snapshot and asks the user whether to continue. Confirming stores the snapshot as the
 * pending project and hands it to the caller; declining clears the flag and deletes temp files.
 * Camera settings live in two slots, and every read and save picks the slot with
 * CameraStatusStore.isProPreset(). loadCameraSnapshots fills both slots from storage, then reports
 * success on the main thread.
 */
package app.beauty.menu;

import android.app.Activity;
import android.graphics.Color;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.CosmeticInfo;
import com.weltetec.xt.project.bean.CameraEditInfoSnapshot;
import com.weltetec.xt.project.bean.DetectInfoSnapshot;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.project.bean.StepStackerSnapshot;

import app.project.ProjectStorage;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.prefs.CameraStatusStore;
import app.prefs.FunctionDataStore;
import app.dialog.InteractDialog;
import app.billing.MediaFiles;

import java.util.List;

/**
 * 编辑会话状态管理
 * 
 * 管理编辑过程中的临时状态和持久化状态，包括：
 * - 待恢复的工程 (pendingProject)
 * - 美容状态 (cosmeticInfo)
 * - 相机编辑信息 (cameraEditSnapshot)
 * - 工程编辑标记 (hasProjectEditing)
 * - 临时文件清理
 */
public class EditSessionStore {

    // ==================== 工程状态 ====================
    
    /** 待恢复的工程 */
    public static ProjectSnapshot pendingProject;
    
    /** 当前美容状态 */
    public static CosmeticInfo cosmeticInfo;
    
    /** 相机编辑信息 */
    public static CameraEditInfoSnapshot cameraEditSnapshot;
    
    /** 相机编辑信息（专业预设） */
    public static CameraEditInfoSnapshot cameraEditSnapshotAlt;

    // ==================== 工程操作 ====================
    
    /**
     * 获取待恢复的工程
     */
    public static ProjectSnapshot getPendingProject() {
        return pendingProject;
    }

    /**
     * 设置待恢复的工程
     */
    public static ProjectSnapshot setPendingProject(ProjectSnapshot project) {
        // Replaces any earlier pending project without clearing it, and returns the argument so
        // the call can be used inline.
        pendingProject = project;
        return project;
    }

    /**
     * 获取并消费待恢复的工程（获取后自动清空）
     */
    public static ProjectSnapshot takePendingProject() {
        // Read-then-null makes the project one-shot: a second call returns null until
        // setPendingProject runs again.
        ProjectSnapshot project = pendingProject;
        pendingProject = null;
        return project;
    }

    /**
     * 清理临时文件
     */
    public static void cleanupTempFiles() {
        // Both deletions run off the calling thread, so the method returns before the files are
        // gone.
        ThreadUtils.runOnBackgroundThread(() -> {
            ProjectStorage.deleteProjectFile();
            MediaFiles.clearMediaCache();
        });
    }

    // ==================== 美容状态 ====================
    
    /**
     * 获取当前美容状态
     */
    public static CosmeticInfo getCosmeticInfo() {
        return cosmeticInfo;
    }

    // ==================== 相机编辑信息 ====================
    
    /**
     * 获取相机编辑信息
     * 根据当前模式返回对应的快照
     */
    public static CameraEditInfo getCameraEditInfo() {
        // Uses the same mode test as saveCameraEditInfo, so a read made after a save in the same
        // mode sees that save's info; a slot still unloaded gives null.
        CameraEditInfoSnapshot snapshot = CameraStatusStore.isProPreset() ? cameraEditSnapshotAlt : cameraEditSnapshot;
        return snapshot != null ? snapshot.cameraEditInfo : null;
    }

    // ==================== 步骤堆栈 ====================
    
    /**
     * 构建步骤堆栈快照
     * 
     * @param stepStacker 步骤堆栈
     * @param <T> 步骤类型
     * @return 步骤堆栈快照
     */
    public static <T extends EditStep> StepStackerSnapshot buildStepStackerSnapshot(StepStacker<T> stepStacker) {
        // Records both the step list and the current pointer into it, so a restored stacker can
        // resume at the same position rather than at the end.
        StepStackerSnapshot snapshot = new StepStackerSnapshot();
        // The raw List cast is needed because a List of T is not assignable to a List of EditStep,
        // even though T extends EditStep.
        snapshot.stepList = (List<EditStep>) (List) stepStacker.getStepList();
        snapshot.listPointer = stepStacker.currentPointer();
        return snapshot;
    }

    // ==================== 持久化状态 ====================
    
    /**
     * 检查是否有编辑中的工程
     */
    public static boolean hasProjectEditing() {
        // Defaults to false, so a device that never called markProjectEditing has no project to
        // restore.
        return FunctionDataStore.readBoolean("has_project_editing", false);
    }

    /**
     * 加载相机编辑信息快照
     * 
     * @param success 加载完成回调，参数表示是否成功
     */
    public static void loadCameraSnapshots(androidx.core.util.Consumer<Boolean> success) {
        // Storage reads happen here on a background thread; only the callback is moved back to the
        // main thread.
        ThreadUtils.runOnBackgroundThread(() -> {
            CameraEditInfoSnapshot cameraEditInfoSnapshot = ProjectStorage.loadCameraInfo();
            CameraEditInfoSnapshot cameraEditInfoSnapshot2 = ProjectStorage.loadNaturalCameraInfo();
            cameraEditSnapshot = cameraEditInfoSnapshot;
            cameraEditSnapshotAlt = cameraEditInfoSnapshot2;
            // Both fields are assigned even when a snapshot is missing or invalid, but the
            // callback gets true only when both exist and pass invalid().
            if (cameraEditInfoSnapshot == null || cameraEditInfoSnapshot.invalid() || cameraEditInfoSnapshot2 == null || cameraEditInfoSnapshot2.invalid()) {
                ThreadUtils.runOnMainThread(() -> {
                    success.accept(false);
                });
            } else {
                ThreadUtils.runOnMainThread(() -> {
                    success.accept(true);
                });
            }
        });
    }

    /**
     * 恢复上次编辑的工程
     * 
     * @param activity Activity 上下文
     * @param confirmAction 用户确认继续编辑后的回调
     * @return true 表示正在处理（等待用户确认），false 表示无需处理
     */
    public static boolean restoreLastProject(final Activity activity, final androidx.core.util.Consumer<ProjectSnapshot> confirmAction) {
        // With no flag set, leftover project and media files are deleted in the background and no
        // dialog appears.
        if (!hasProjectEditing()) {
            cleanupTempFiles();
            return false;
        } else {
            // The snapshot is loaded synchronously on the calling thread before any dialog is
            // built.
            final ProjectSnapshot loadProjectSnapshot = ProjectStorage.loadProjectSnapshot();
            // A missing or invalid snapshot, or a closing activity, returns false but leaves the
            // flag and files as they are.
            if (loadProjectSnapshot == null || loadProjectSnapshot.invalid() || activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
            // The dialog is posted to the UI thread, so this method can be called from a
            // background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new InteractDialog(activity)
                            .setPanelSize(ScreenUtils.dpToPx(290.0F), ScreenUtils.dpToPx(188.0F))
                            .setTitleLabel(activity.getString(R.string.xt_Restore_Lsat_Edit))
                            .setTitleColor(Color.parseColor("#CE8E53"))
                            .setContentText(activity.getString(R.string.xt_continue_last_edit))
                            .setInactiveLabel(activity.getString(R.string.xt_Cancel))
                            .setActiveLabel(activity.getString(R.string.xt_Yes))
                            .setInteractListener(new InteractDialog.EmptyInteractListener() {
                                @Override
                                public void onInactive() {
                                    // The 200 ms throttle drops repeated taps; declining clears
                                    // the flag and also deletes the temp files.
                                    if (ClickThrottle.isIntervalElapsed(200L)) {
                                        clearProjectEditing(true);
                                    }
                                }

                                @Override
                                public void onActive() {
                                    if (ClickThrottle.isIntervalElapsed(200L)) {
                                        // The snapshot is stored as pending before the callback
                                        // runs, so confirmAction receives the same object that
                                        // getPendingProject returns.
                                        setPendingProject(loadProjectSnapshot);
                                        if (confirmAction != null) {
                                            confirmAction.accept(getPendingProject());
                                        }
                                    }
                                }
                            })
                            .show();
                }
            });
            // True means only that the dialog was scheduled; the user's choice arrives later
            // through the listener.
            return true;
        }
    }

    /**
     * 保存工程
     * 
     * @param stepStacker 步骤堆栈
     * @param detectInfo 检测信息
     * @param editMedia 编辑媒体
     * @param editLog 编辑日志
     * @param <T> 步骤类型
     */
    public static <T extends EditStep> void saveProject(StepStacker<T> stepStacker,
                                                         DetectInfoSnapshot detectInfo,
                                                         BaseEditMedia editMedia,
                                                         EditLog editLog) {
        // The snapshot is built on the calling thread, and only the file write moves to the
        // background.
        ProjectSnapshot snapshot = new ProjectSnapshot();
        snapshot.version = 7;
        snapshot.appVersion = 103;
        snapshot.stepStacker = buildStepStackerSnapshot(stepStacker);
        snapshot.editMedia = editMedia;
        snapshot.editLog = editLog;
        snapshot.detectInfo = detectInfo;
        // No completion is reported, so a caller cannot tell when the project file has been
        // written.
        ThreadUtils.runOnBackgroundThread(() -> {
            ProjectStorage.saveProjectSnapshot(snapshot);
        });
    }

    /**
     * 保存相机编辑信息
     * 
     * @param cameraInfo 相机编辑信息
     */
    public static void saveCameraEditInfo(CameraEditInfo cameraInfo) {
        // Gets its own version number, separate from the project snapshot's.
        final CameraEditInfoSnapshot snapshot = new CameraEditInfoSnapshot();
        snapshot.version = 3;
        snapshot.appVersion = 103;
        snapshot.cameraEditInfo = cameraInfo;

        // The in-memory slot is updated at once, so getCameraEditInfo reflects the change before
        // the background write finishes.
        if (CameraStatusStore.isProPreset()) {
            cameraEditSnapshotAlt = snapshot.instanceCopy();
        } else {
            cameraEditSnapshot = snapshot.instanceCopy();
        }
        // Storage receives the snapshot built above, not the instanceCopy put in the slot.
        ThreadUtils.runOnBackgroundThread(() -> {
            ProjectStorage.saveCameraInfo(snapshot);
        });
    }

    // ==================== 状态标记 ====================
    
    /**
     * 标记有工程正在编辑
     */
    public static void markProjectEditing() {
        // Paired with clearProjectEditing; while the flag stays true, the next restoreLastProject
        // offers to resume.
        FunctionDataStore.writeBoolean("has_project_editing", true);
    }

    /**
     * 清除工程编辑标记
     * 
     * @param cleanupTemp 是否同时清理临时文件
     */
    public static void clearProjectEditing(boolean cleanupTemp) {
        // The flag is cleared first, and the files are deleted only when asked, so a caller can
        // drop the flag while keeping the project file.
        FunctionDataStore.writeBoolean("has_project_editing", false);
        if (cleanupTemp) {
            cleanupTempFiles();
        }
    }
}
