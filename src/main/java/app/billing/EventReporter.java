/*
 * Turns app moments into analytics events: each public method builds one event name, either a
 * fixed literal or a literal with caller strings spliced in by String.format or concatenation, and
 * pairs it with a version label. Most methods pass the pair to report(event, version), which calls
 * AnalyticsHelper.logEvent; reportStat and the three-argument report call
 * AnalyticsHelper.logCategoryEvent instead, reportStat with a fixed category. All three wrap the
 * call in a try/catch that only prints the stack trace, so an Exception thrown while logging does
 * not reach the caller. The class has no fields; handleDeliveryPack is the one method that reads
 * and changes outside state, using DeliveryPrefs first-use flags so a pack's download outcome is
 * reported only while its flag still reads as first use. init forwards an AnalyticsSink to
 * AnalyticsHelper.init.
 */
package app.billing;

import com.prilaren.gp_delivery.GPDeliveryManager;

import app.analytics.AnalyticsHelper;
import app.startup.tracking.AnalyticsSink;
import app.delivery.DeliveryPrefs;

public class EventReporter {

    /**
     * 上报设备最大渲染耗时变化
     */
    public static void reportDeviceMemoryRender(String deviceId, String memory) {
        // Arguments fill the two %s slots in order, so deviceId "A" and memory "4" give
        // "A端机_运存4G_最大渲染耗时_0_100ms"; a null argument is written as the text "null". This is the
        // 0_100ms render-time bucket; reportDeviceMemoryRenderRange and reportDeviceRenderTime
        // send the 100_150ms and 150ms buckets with the same two slots.
        report(String.format("%s端机_运存%sG_最大渲染耗时_0_100ms", deviceId, memory), "2.0");
    }

    public static void reportSaveFailUnknown() {
        // Save failed for an unknown reason, popup shown; reportSaveFailUnknownRetry sends the
        // matching _Retry event, and the 内存不足 (low memory) pair sends the same two steps for the
        // other failure cause.
        report("保存失败_未知原因_弹出", "2.1");
    }

    public static void reportFilterEditDoneClick() {
        // The _100 bucket of the filter-edit done tap; the other buckets (0_30, 30_50, 50_70,
        // 70_80, 80_100, 默认值) are separate methods, each with its own literal at 1.7, so a new
        // bucket needs a new method.
        report("图片编辑_滤镜编辑_单击done_100", "1.7");
    }

    public static void reportBeautyPenUse() {
        // Parent makeup-pen usage event; the 美妆笔, 肤色笔 and 闪光笔 sub-pens extend this exact name with
        // one more segment, all at 2.4.
        report("图片编辑功能使用_美妆笔", "2.4");
    }

    public static void reportSummerLoginSuccess() {
        // Summer campaign login popup, reward claimed; the sync outcomes (_同步失败, _成功同步, _登录失败)
        // append a suffix to this same name.
        report("夏日活动_登录弹窗_领取成功", "2.2.7");
    }


    /**
     * 点击录像上报
     */
    public static void reportCaptureClickRecord() {
        // Distinct from reportCaptureTapRecord, which sends the shorter 拍摄流程_点击录像 without the
        // _单击拍摄 segment.
        report("拍摄流程_点击录像_单击拍摄", "1.0");
    }

    /**
     * 内购页自动弹窗
     */
    public static void reportDranetraPopupAutoShow() {
        // This is the automatically shown purchase-page popup. reportNewDranetraInnerPopupShow
        // sends the plain 弹出 event of the same popup family at the same version.
        report("新_Propass活动_内购页_弹窗_自动弹出", "1.8");
    }

    /**
     * 点击
     * 自拍完成页
     * 激励广告
     */
    public static void reportRewardAdSelfieClick() {
        // Rewarded-ad click on the selfie done page; clicks use 激励广告_点击_… while triggers use
        // 激励广告_触发_…, so the same page appears under both prefixes.
        report("激励广告_点击_自拍完成页", "1.8.1");
    }

    /**
     * 编辑流程点击相册上报
     */
    public static void reportEditAlbumHomeClick() {
        // First step of the album edit funnel; later steps (进入编辑页, 进入完成页, 进入完成页_保存) are separate
        // methods that extend 编辑流程_相册_主页面.
        report("编辑流程_相册_主页面_点击", "1.0");
    }

    public static void reportFiveEyesVideoUse() {
        // Plain facial-reshape usage in video editing at 1.1; reportFiveEyesUse and
        // reportFiveEyesUseDetail add one or two caller-given segments to this name.
        report("视频编辑功能使用_五官重塑", "1.1");
    }

    /**
     * 资源使用情况-AR贴纸点击上报
     *
     * @param id
     */
    public static void reportArStickerUse(String id) {
        // id goes into the single %s, so id "7" gives "资源使用情况_AR贴纸_点击_7"; a null id yields
        // "..._点击_null".
        report(String.format("资源使用情况_AR贴纸_点击_%s", id), "1.9");
    }

    /**
     * 上报设备最大渲染耗时变化
     */
    public static void reportDeviceMemoryRenderRange(String deviceId, String memory) {
        // Middle render-time bucket, built like reportDeviceMemoryRender with deviceId first and
        // memory second.
        report(String.format("%s端机_运存%sG_最大渲染耗时_100_150ms", deviceId, memory), "2.0");
    }

    /**
     * @Description: 内存提示弹窗点击确定次数
     */
    public static void reportMemoryDialogOk() {
        // OK tap on the memory hint dialog; 不再提示 (don't show again), 二次弹出 (second popup) and 弹出
        // (shown) are its sibling events at 1.6.
        report("内存提示弹窗_OK", "1.6");
    }

    public static void reportFilterEditDone30to50() {
        // 30_50 bucket of the filter-edit done tap.
        report("图片编辑_滤镜编辑_单击done_30_50", "1.7");
    }

    public static void reportBeautyPenBeauty() {
        // Makeup-pen sub-event for the 美妆笔 pen itself, one segment below reportBeautyPenUse's
        // name.
        report("图片编辑功能使用_美妆笔_美妆笔", "2.4");
    }

    public static void reportSummerSyncFail() {
        // Claim succeeded but sync failed; extends the 领取成功 name from reportSummerLoginSuccess.
        report("夏日活动_登录弹窗_领取成功_同步失败", "2.2.7");
    }


    /**
     * 点击拍照
     */
    public static void reportCaptureTakePhoto() {
        // Root of the photo capture chain; 自动保存, 进入完成页 and the done-page actions (_保存, _分享, _编辑)
        // each extend 拍摄流程_点击拍照.
        report("拍摄流程_点击拍照", "1.0");
    }

    /**
     * 登录弹窗
     * 点击Login
     */
    public static void reportDranetraLoginDialogLogin() {
        // The Dranetra login-popup family reuses the summer family's outcome names (单击login,
        // 本地登录成功, 用户取消, 领取成功) under 新_Dranetra at 1.7.
        report("新_Propass活动_登录弹窗_单击login", "1.7");
    }

    /**
     * 点击
     * 自拍页
     * 激励广告
     */
    public static void reportRewardAdSelfiePage() {
        // Rewarded-ad click on the selfie page, as opposed to reportRewardAdSelfieClick for the
        // selfie done page.
        report("激励广告_点击_自拍页面", "1.8.1");
    }

    /**
     * 编辑流程进入完成页上报（相册）
     */
    public static void reportEditAlbumEnterDone() {
        // Album funnel step reaching the done page; reportEditAlbumDoneSave extends this name with
        // _保存.
        report("编辑流程_相册_主页面_进入完成页", "1.0");
    }

    /**
     * 功能使用情况
     * 五官重塑
     * @param function
     */
    public static void reportFiveEyesUse(String function) {
        // function is appended after the reshape prefix at 1.1; passing "应用一键" builds the same
        // name that reportFiveEyesOneKey sends, but with version 1.1 instead of 1.5.
        report(String.format("视频编辑功能使用_五官重塑_%s", function), "1.1");
    }

    /**
     * 资源使用情况-动漫滤镜
     *
     * @param filterName
     */
    public static void reportCartoonFilterUse(String filterName) {
        // Plain concatenation, so filterName "x" gives "资源使用情况_动漫滤镜_使用滤镜_x" and null gives
        // "..._null".
        report("资源使用情况_动漫滤镜_使用滤镜_" + filterName, "2.2");
    }


    /**
     * 上报设备最大渲染耗时变化
     */
    public static void reportDeviceRenderTime(String deviceId, String memory) {
        // Top render-time bucket; its name ends in _150ms with no upper bound, unlike the _0_100ms
        // and _100_150ms buckets.
        report(String.format("%s端机_运存%sG_最大渲染耗时_150ms", deviceId, memory), "2.0");
    }

    /**
     * @Description: 内存提示弹窗点击不再提示
     */
    public static void reportMemoryDialogNoMore() {
        // 不再提示 (don't remind again) choice on the memory hint dialog.
        report("内存提示弹窗_不再提示", "1.6");
    }

    public static void reportFilterEditDone50to70() {
        // 50_70 bucket of the filter-edit done tap.
        report("图片编辑_滤镜编辑_单击done_50_70", "1.7");
    }

    public static void reportBeautySkinPen() {
        // Makeup-pen sub-event for the 肤色笔 (skin-tone pen).
        report("图片编辑功能使用_美妆笔_肤色笔", "2.4");
    }

    public static void reportSummerSyncSuccess() {
        // Claim succeeded and sync succeeded.
        report("夏日活动_登录弹窗_领取成功_成功同步", "2.2.7");
    }


    /**
     * 点击拍照-自动保存
     */
    public static void reportCaptureAutoSave() {
        // Photo saved automatically after capture, one segment below 拍摄流程_点击拍照.
        report("拍摄流程_点击拍照_自动保存", "1.0");
    }

    /**
     * 登录弹窗
     * 弹出
     */
    public static void reportDranetraLoginPopupExit() {
        // Propass login popup shown (弹出) at 1.7; the click, local login, cancel and claim outcomes
        // share the 新_Propass活动_登录弹窗 prefix.
        report("新_Propass活动_登录弹窗_弹出", "1.7");
    }

    /**
     * 点击
     * 视频编辑页
     * 激励广告
     */
    public static void reportRewardAdVideoPage() {
        // Rewarded-ad click on the video edit page.
        report("激励广告_点击_视频编辑页", "1.8.1");
    }

    /**
     * 编辑流程进入完成页点击保存上报（相册）
     */
    public static void reportEditAlbumDoneSave() {
        // Last album funnel step: save tapped on the done page.
        report("编辑流程_相册_主页面_进入完成页_保存", "1.0");
    }

    /**
     * 功能使用情况二级分类
     * 五官重塑
     * @param function
     * @param privilege
     */
    public static void reportFiveEyesUseDetail(String function, String privilege) {
        // Two segments appended in order, so ("a", "b") gives "视频编辑功能使用_五官重塑_a_b"; either null
        // becomes "null" in the name.
        report(String.format("视频编辑功能使用_五官重塑_%s_%s", function, privilege), "1.1");
    }

    /**
     * 资源使用情况-动漫滤镜-点击滤镜
     *
     * @param filterName
     */
    public static void reportCartoonFilterClick(String filterName) {
        // Comic filter click by name; pairs with reportCartoonFilterUse, which uses 使用滤镜 instead
        // of 点击滤镜.
        report("资源使用情况_动漫滤镜_点击滤镜_" + filterName, "2.2");
    }

    public static void reportMagicPopupApp() {
        // One-tap beauty experiment, variant A, Magic popup applied; variant A names use "Magic"
        // while the B methods use lowercase "magic", so the two variants differ in case as well as
        // in A版/B版.
        report("一键美颜实验_A版_Magic弹窗_应用", "1.2");
    }
    public static void reportMemoryDialogSecond() {
        // Memory hint dialog shown a second time.
        report("内存提示弹窗_二次弹出", "1.6");
    }

    public static void reportFilterEditDone70to80() {
        // 70_80 bucket of the filter-edit done tap.
        report("图片编辑_滤镜编辑_单击done_70_80", "1.7");
    }

    public static void reportBeautyPenSparkle() {
        // Makeup-pen sub-event for the 闪光笔 (glitter pen).
        report("图片编辑功能使用_美妆笔_闪光笔", "2.4");
    }

    public static void reportSummerLoginFail() {
        // Claim succeeded but login failed.
        report("夏日活动_登录弹窗_领取成功_登录失败", "2.2.7");
    }

    /**
     * 点击拍照-进入完成页
     */
    public static void reportCaptureDoneEnter() {
        // Photo capture reached the done page; the done-page actions extend this name.
        report("拍摄流程_点击拍照_进入完成页", "1.0");
    }

    /**
     * 登录弹窗
     * 本地登录成功
     */
    public static void reportDranetraLocalLogin() {
        // Local login succeeded in the Propass login popup.
        report("新_Propass活动_登录弹窗_本地登录成功", "1.7");
    }

    /**
     * 功能实际触发广告的事件
     */
    public static void reportRewardAdTrigger() {
        // Generic rewarded-ad trigger; the page-specific triggers append 图片编辑页, 自拍完成页, 自拍页面 or
        // 视频编辑页 to this name.
        report("激励广告_触发", "1.8.1");
    }


    /**
     * 编辑流程进入编辑页点击上报（相册）
     */
    public static void reportEditAlbumEnterEdit() {
        // Album funnel step entering the edit page.
        report("编辑流程_相册_主页面_进入编辑页", "1.0");
    }

    /**
     * 功能使用情况
     * 五官重塑
     * 应用一键
     */
    public static void reportFiveEyesOneKey() {
        // Uses version 1.5 while the other video reshape events use 1.1.
        report("视频编辑功能使用_五官重塑_应用一键", "1.5");
    }

    /**
     * 资源使用情况_套妆_使用分类
     *
     * @param categoryName
     */
    public static void reportMakeupCategoryUse(String categoryName) {
        // categoryName fills the %s after 使用分类_; the export and click variants use 导出分类_ and 点击分类_
        // with the same slot.
        report(String.format("资源使用情况_套妆_使用分类_%s", categoryName), "1.9");
    }

    public static void reportMagicPopupAppNotNone() {
        // Variant A popup applied with a non-none choice; extends the name from
        // reportMagicPopupApp.
        report("一键美颜实验_A版_Magic弹窗_应用_非none", "1.2");
    }

    /**
     * @Description: 内存提示弹窗出现时记录弹出一次
     */
    public static void reportMemoryDialogPopup() {
        // Counts each time the memory hint dialog appears, the base for its OK, don't-remind and
        // second-popup events.
        report("内存提示弹窗_弹出", "1.6");
    }

    public static void reportFilterEditDone80to100() {
        // 80_100 bucket of the filter-edit done tap.
        report("图片编辑_滤镜编辑_单击done_80_100", "1.7");
    }

    /**
     * 图片编辑功能使用_肤色次数
     */
    public static void reportBeautySkin() {
        // Skin-tone usage root at 1.0; the tone variants append Fair, cool, pink, tanned or warm,
        // with Fair the only capitalised one.
        report("图片编辑功能使用_肤色", "1.0");
    }

    public static void reportSummerHomePopup() {
        // Summer login popup shown on the home page; reportSummerHomePopupSync extends it with
        // _成功同步.
        report("夏日活动_登录弹窗_首页弹出", "2.2.7");
    }


    /**
     * 点击拍照-进入完成页-保存
     */
    public static void reportCaptureDoneSave() {
        // Save tapped on the photo done page.
        report("拍摄流程_点击拍照_进入完成页_保存", "1.0");
    }

    /**
     * 登录弹窗
     * 用户取消
     */
    public static void reportDranetraUserCancel() {
        // User cancelled the Propass login popup.
        report("新_Propass活动_登录弹窗_用户取消", "1.7");
    }

    public static void reportRewardAdImageEdit() {
        // Rewarded-ad trigger on the image edit page.
        report("激励广告_触发_图片编辑页", "1.8.1");
    }

    /**
     * 编辑流程点击相机上报
     */
    public static void reportEditCameraHomeClick() {
        // First step of the camera edit funnel, parallel to the album funnel's 编辑流程_相册_主页面_点击.
        report("编辑流程_相机_主页面_点击", "1.0");
    }

    /**
     * 手动瘦脸
     */
    public static void reportVideoManualFace() {
        // Manual face slimming used in video editing.
        report("视频编辑功能使用_手动瘦脸", "1.1");
    }

    public static void reportMakeupExportCategoryUse(String categoryName) {
        // Makeup set category at export time; the 使用分类 and 点击分类 siblings cover use and click.
        report(String.format("资源使用情况_套妆_导出分类_%s", categoryName), "1.9");
    }

    public static void reportMagicPopupExit() {
        // Variant A Magic popup shown (弹出).
        report("一键美颜实验_A版_Magic弹窗_弹出", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseYearly() {
        // Yearly subscription bought on the in-app purchase page; reportPurchaseMonthly sends the
        // monthly one.
        report("内购页面_购买_年订阅", "1.3");
    }

    public static void reportFilterEditDoneDefault() {
        // Done tapped with the filter at its default value.
        report("图片编辑_滤镜编辑_单击done_默认值", "1.7");
    }

    public static void reportBeautySkinFair() {
        // Fair skin tone applied in image editing.
        report("图片编辑功能使用_肤色_Fair", "1.0");
    }

    public static void reportSummerHomePopupSync() {
        // Home-page summer popup with a successful sync.
        report("夏日活动_登录弹窗_首页弹出_成功同步", "2.2.7");
    }

    /**
     * 点击拍照-进入完成页-分享
     */
    public static void reportCaptureDoneShare() {
        // Share tapped on the photo done page.
        report("拍摄流程_点击拍照_进入完成页_分享", "1.0");
    }

    /**
     * 登录弹窗
     * 领取成功
     */
    public static void reportDranetraLoginSuccess() {
        // Reward claimed from the Propass login popup; the sync success and failure events extend
        // this name.
        report("新_Propass活动_登录弹窗_领取成功", "1.7");
    }

    public static void reportRewardAdSelfieDone() {
        // Rewarded-ad trigger on the selfie done page.
        report("激励广告_触发_自拍完成页", "1.8.1");
    }

    /**
     * 编辑流程进入完成页上报（纹身）
     */
    public static void reportEditTextureHomeDone() {
        // Tattoo (纹身) funnel reaching the done page.
        report("编辑流程_纹身_主页面_进入完成页", "1.0");
    }

    /**
     * 功能使用情况
     * 滤镜功能
     */
    public static void reportVideoFilterFeature() {
        // Video filter feature used; the 深色版 (dark theme) events extend this name at 1.6.
        report("视频编辑功能使用_滤镜功能", "1.1");
    }

    /**
     * 资源使用情况_套妆_点击分类
     *
     * @param categoryName
     */
    public static void reportMakeupCategoryClick(String categoryName) {
        // Makeup set category clicked.
        report(String.format("资源使用情况_套妆_点击分类_%s", categoryName), "1.9");
    }

    public static void reportMagicSaveClick() {
        // Variant A save tapped; reportMagicSaveApplyMagic marks the save where Magic was applied.
        report("一键美颜实验_A版_点击保存", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseMonthly() {
        // Monthly subscription bought on the in-app purchase page.
        report("内购页面_购买_月订阅", "1.3");
    }

    public static void reportFilterEditSelectedDone() {
        // Done with a filter selected; the 选中滤镜 segment sits before 单击done, so this name is not
        // one of the 单击done_ intensity buckets.
        report("图片编辑_滤镜编辑_选中滤镜_单击done", "1.7");
    }

    public static void reportBeautySkinCool() {
        // cool skin tone in image editing.
        report("图片编辑功能使用_肤色_cool", "1.0");
    }

    public static void reportSummerSelfieEnter() {
        // Summer campaign selfie page entered.
        report("夏日活动_自拍_进入", "2.2.7");
    }

    /**
     * 点击拍照-进入完成页-编辑
     */
    public static void reportCaptureDoneEdit() {
        // Edit tapped on the photo done page.
        report("拍摄流程_点击拍照_进入完成页_编辑", "1.0");
    }

    /**
     * 登录弹窗
     * 领取成功_同步失败
     */
    public static void reportDranetraLoginSyncFail() {
        // Claim succeeded with a failed sync in the Propass login popup.
        report("新_Propass活动_登录弹窗_领取成功_同步失败", "1.7");
    }

    public static void reportRewardAdTriggerSelfie() {
        // Rewarded-ad trigger on the selfie page.
        report("激励广告_触发_自拍页面", "1.8.1");
    }

    /**
     * 编辑流程进入完成页-保存上报（纹身）
     */
    public static void reportEditTextureDoneSave() {
        // Save on the tattoo done page.
        report("编辑流程_纹身_主页面_进入完成页_保存", "1.0");
    }

    /**
     * 功能使用情况
     * 滤镜功能
     * 深色版
     */
    public static void reportVideoFilterDarkEdit() {
        // Dark-theme filter used in video editing at 1.6; reportVideoFilterDarkEnter sends the
        // matching _进入 event.
        report("视频编辑功能使用_滤镜功能_深色版", "1.6");
    }
    /**
     * 模板使用2图
     */
    public static void reportTemplateUse() {
        // Template with 2 images used; 3图, 4图 and 单图 are separate methods, and
        // reportTemplateUseByName can build any of these names from a string.
        report("资源使用情况_模板_使用模板_2图", "2.3");
    }
    public static void reportMagicSaveApplyMagic() {
        // Variant A save where Magic was applied, uppercase "Magic".
        report("一键美颜实验_A版_点击保存_应用Magic", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseEnter() {
        // Root purchase-page entry; the source variants append 主页面, 图片编辑, 照相机, 视频编辑 or 设置页 to this
        // name.
        report("内购页面_进入", "1.3");
    }

    /**
     * 功能使用情况
     * 图片编辑AR贴纸次数
     */
    public static void reportImageArStickerEdit() {
        // AR sticker used in image editing at 1.9.
        report("图片编辑功能使用_AR贴纸", "1.9");
    }

    public static void reportBeautySkinPink() {
        // pink skin tone in image editing.
        report("图片编辑功能使用_肤色_pink", "1.0");
    }

    public static void reportSummerVideoEnter() {
        // Summer campaign video edit page entered.
        report("夏日活动_视频编辑页_进入", "2.2.7");
    }

    /**
     * 输出质量_低清
     */
    public static void reportCaptureQualityLow() {
        // Low-quality capture output selected; reportCaptureQualityHigh sends 高清.
        report("拍摄流程_画质_低清", "1.0");
    }

    /**
     * 登录弹窗
     * 领取成功_成功同步
     */
    public static void reportDranetraLoginSyncSuccess() {
        // Claim succeeded with a successful sync in the Propass login popup.
        report("新_Propass活动_登录弹窗_领取成功_成功同步", "1.7");
    }

    /**
     * 触发
     * 视频编辑页
     * 激励广告
     */
    public static void reportRewardAdTriggerVideo() {
        // Rewarded-ad trigger on the video edit page.
        report("激励广告_触发_视频编辑页", "1.8.1");
    }

    /**
     * 编辑流程进入编辑页上报（纹身）
     */
    public static void reportEditTextureHome() {
        // Tattoo funnel entering the edit page.
        report("编辑流程_纹身_主页面_进入编辑页", "1.0");
    }

    /**
     * 功能使用情况
     * 滤镜功能
     * 深色版
     * 进入
     */
    public static void reportVideoFilterDarkEnter() {
        // Dark-theme video filter entered, one segment below reportVideoFilterDarkEdit's name.
        report("视频编辑功能使用_滤镜功能_深色版_进入", "1.6");
    }

    /**
     * 模板使用3图
     */
    public static void reportTemplateUse3() {
        // Template with 3 images used.
        report("资源使用情况_模板_使用模板_3图", "2.3");
    }
    public static void reportMagicBApp() {
        // Variant B Magic popup applied, lowercase "magic" in the name.
        report("一键美颜实验_B版_magic弹窗_应用", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseMainEnter() {
        // Purchase page entered from the main page.
        report("内购页面_进入_主页面", "1.3");
    }

    /**
     * 功能使用情况
     * HSL
     */
    public static void reportImageHsl() {
        // HSL used in image editing at 1.7; reportVideoHsl sends the video counterpart at 2.3.
        report("图片编辑功能使用_HSL", "1.7");
    }

    public static void reportBeautySkinTanned() {
        // tanned skin tone in image editing.
        report("图片编辑功能使用_肤色_tanned", "1.0");
    }
    public static void reportSummerSettingsEnter() {
        // Summer campaign settings page entered.
        report("夏日活动_设置页_进入", "2.2.7");
    }

    /**
     * 输出质量_高清
     */
    public static void reportCaptureQualityHigh() {
        // High-quality capture output selected.
        report("拍摄流程_画质_高清", "1.0");
    }
    /**
     * 首页触发弹窗弹出
     */
    public static void reportDranetraHomeTriggerPopup() {
        // Propass home-trigger popup shown at 1.8; the summer campaign has the same 首页触发_弹窗弹出
        // suffix under its own prefix at 2.2.7.
        report("新_Propass活动_首页触发_弹窗弹出", "1.8");
    }
    /**
     * 请求失败
     * 无网络
     */
    public static void reportRewardAdRequestFailNoNet() {
        // Rewarded-ad request failed for lack of network.
        report("激励广告_请求失败_无网络", "1.8.1");
    }
    /**
     * 识别人脸失败弹窗
     */
    public static void reportEditFaceFailPopup() {
        // Face-recognition failure popup in the edit flow at 1.7.
        report("编辑流程_识别人脸失败弹窗", "1.7");
    }
    /**
     * 功能使用情况
     * 特效
     */
    public static void reportVideoEffectFeature() {
        // Effects used in video editing at 1.4.
        report("视频编辑功能使用_特效", "1.4");
    }
    /**
     * 模板使用4图
     */
    public static void reportTemplateUse4() {
        // Template with 4 images used.
        report("资源使用情况_模板_使用模板_4图", "2.3");
    }
    public static void reportMagicBAppNotNone() {
        // Variant B popup applied with a non-none choice.
        report("一键美颜实验_B版_magic弹窗_应用_非none", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseEnterImageEdit() {
        // Purchase page entered from image editing.
        report("内购页面_进入_图片编辑", "1.3");
    }
    /**
     * 功能使用情况
     * 一键美体
     */
    public static void reportImageOneKeyBeauty() {
        // One-tap body used in image editing; reportOneKeyBeautyUse appends a value to this name.
        report("图片编辑功能使用_一键美体", "1.2");
    }
    public static void reportBeautySkinWarm() {
        // warm skin tone in image editing.
        report("图片编辑功能使用_肤色_warm", "1.0");
    }
    public static void reportSummerDetailClaim() {
        // Claim tapped on the summer campaign detail page.
        report("夏日活动_详情页_点击领取", "2.2.7");
    }
    /**
     * 相册点击图片
     */
    public static void reportCaptureAlbumClickImage() {
        // Start of the capture album chain at 1.1: clicking an image, then _点击保存 or _进入完成页 and its
        // _点击保存; the video chain mirrors it with 点击视频.
        report("拍摄流程_相册_点击图片", "1.1");
    }

    /**
     * 首页触发弹窗点击
     */
    public static void reportDranetraHomeTriggerPopupClick() {
        // Propass home-trigger popup tapped, paired with reportDranetraHomeTriggerPopup.
        report("新_Propass活动_首页触发_弹窗点击","1.8");
    }

    /**
     * 请求成功
     * 中途退出
     */
    public static void reportRewardAdRequestSuccessExit() {
        // Rewarded-ad request succeeded but the user left midway.
        report("激励广告_请求成功_中途退出", "1.8.1");
    }

    /**
     * 老Propass用户-加载失败
     */
    public static void reportOldDranetraLoadFail() {
        // These are the old Dranetra user events at 1.6. They are separate from the 新_Dranetra
        // family.
        report("老Propass用户_加载失败", "1.6");
    }

    public static void reportVideoShrink() {
        // Head shrink used in video editing; reportImageShrink is the image counterpart.
        report("视频编辑功能使用_缩头", "1.1");
    }
    /**
     * 模板使用（模板名）
     * @param templateName
     */
    public static void reportTemplateUseByName(String templateName) {
        // Concatenated name, so templateName "2图" produces the same name reportTemplateUse sends,
        // and null produces "..._使用模板_null".
        report("资源使用情况_模板_使用模板_" + templateName, "2.3");
    }
    public static void reportMagicBPopupExit() {
        // Variant B Magic popup shown.
        report("一键美颜实验_B版_magic弹窗_弹出", "1.2");
    }


    /**
     * 内购页面
     */
    public static void reportPurchaseEnterCamera() {
        // Purchase page entered from the camera.
        report("内购页面_进入_照相机", "1.3");
    }
    /**
     * 功能使用情况
     * 一键美体
     * (数值)
     */
    public static void reportOneKeyBeautyUse(String param) {
        // param is appended to the one-tap body name, e.g. "x" gives "图片编辑功能使用_一键美体_x".
        report("图片编辑功能使用_一键美体_" + param, "1.2");
    }
    public static void reportAutoBeautyUse() {
        // Auto beauty used in image editing at 1.3.
        report("图片编辑功能使用_自动美颜", "1.3");
    }
    public static void reportSummerDetailEnter() {
        // Summer campaign detail page entered.
        report("夏日活动_详情页_进入", "2.2.7");
    }
    /**
     * 相册点击图片_点击保存
     */
    public static void reportCaptureAlbumClickSave() {
        // Save tapped after clicking an image in the capture album.
        report("拍摄流程_相册_点击图片_点击保存", "1.1");
    }

    /**
     * 分享弹窗_弹出
     */
    public static void reportDranetraShareDialogExit() {
        // The prefix is lowercase 新_dranetra, while other methods use 新_Dranetra. These are
        // different strings, so a match on one spelling misses the other.
        report("新_propass活动_分享弹窗_弹出", "1.5");
    }

    /*
     * 显示弹窗
     */
    public static void reportRatingPopup() {
        // Rewarded rating popup shown at 1.5; 新评星弹窗 (1.7) and 评星弹窗 (1.0) are separate rating popup
        // families.
        report("激励评星_弹出", "1.5");
    }
    /**
     * 成功登录
     */
    public static void reportOldDranetraLoginSuccess() {
        // Old Propass user logged in, in the 老Propass用户 family at 1.6.
        report("老Propass用户_成功登录", "1.6");
    }
    public static void reportVideoSkinTone() {
        // Skin tone used in video editing; the tone variants append Fair, cool, pink, tanned or
        // warm.
        report("视频编辑功能使用_肤色", "1.1");
    }
    public static void reportTemplateUseSingle() {
        // Template with a single image used.
        report("资源使用情况_模板_使用模板_单图", "2.3");
    }
    public static void reportMagicBSave() {
        // Variant B save tapped.
        report("一键美颜实验_B版_点击保存", "1.2");
    }

    /**
     * 内购页面
     */
    public static void reportPurchaseEnterVideoEdit() {
        // Purchase page entered from video editing.
        report("内购页面_进入_视频编辑", "1.3");
    }
    public static void reportImageOneKeyBeautyDefault() {
        // Sends 图片编辑功能使用_一键美颜 at 1.0, the base that reportOneKeyBeautyParamValue extends.
        report("图片编辑功能使用_一键美颜", "1.0");
    }
    public static void reportAutoBeautyParam(String param) {
        // param is appended to the auto beauty name at 1.3; passing "conceal" builds the name
        // reportAutoBeautyConceal sends at 1.5.
        report("图片编辑功能使用_自动美颜_" + param, "1.3");
    }
    public static void reportSummerClaimPageResource() {
        // Resource tapped on the summer claim-success page.
        report("夏日活动_领取成功页_点击资源", "2.2.7");
    }
    /**
     * 相册点击图片_完成页
     */
    public static void reportCaptureAlbumClickImageDone() {
        // Capture album image reached the done page.
        report("拍摄流程_相册_点击图片_进入完成页", "1.1");
    }

    /**
     * 新_propass活动_分享弹窗_点击分享
     */
    public static void reportDranetraShareClick() {
        // Share tapped in the share dialog; this name starts with lowercase 新_propass, while other
        // new-campaign events use 新_Propass, so the strings differ.
        report("新_propass活动_分享弹窗_点击分享", "1.5");
    }

    /**
     * 点击评星
     */
    public static void reportRatingClick() {
        // Rate tapped in the rewarded rating popup.
        report("激励评星_点击评星", "1.5");
    }
    public static void reportOldDranetraLoginPopupExit() {
        // Login popup shown to an old Propass user.
        report("老Propass用户_登录弹窗_弹出", "1.6");
    }
    public static void reportVideoSkinFair() {
        // Fair skin tone in video editing.
        report("视频编辑功能使用_肤色_Fair", "1.1");
    }
    public static void reportTemplateClick2() {
        // Template with 2 images clicked; the click family mirrors the use family.
        report("资源使用情况_模板_点击模板_2图", "2.3");
    }
    public static void reportMagicBSaveMagic() {
        // Variant B save with magic applied, lowercase "magic".
        report("一键美颜实验_B版_点击保存_应用magic", "1.2");
    }
    /**
     * 内购页面
     */
    public static void reportPurchaseEnterSettings() {
        // Purchase page entered from the settings page.
        report("内购页面_进入_设置页", "1.3");
    }
    /**
     * 功能使用
     * 一键美颜_调参
     */
    public static void reportOneKeyBeautyParamValue(String param) {
        // param is appended to the one-tap beauty name at 1.2; reportImageOneKeyParamApply sends
        // the 应用调参 suffix at 1.6.
        report("图片编辑功能使用_一键美颜_" + param, "1.2");
    }
    public static void reportAutoBeautyConceal() {
        // conceal step of auto beauty at 1.5.
        report("图片编辑功能使用_自动美颜_conceal", "1.5");
    }
    public static void reportSummerHomeTrigger() {
        // Summer home-trigger popup shown.
        report("夏日活动_首页触发_弹窗弹出", "2.2.7");
    }
    /**
     * 相册点击图片_完成页_保存
     */
    public static void reportCaptureAlbumClickImageDoneSave() {
        // Save tapped after the capture album image reached the done page.
        report("拍摄流程_相册_点击图片_进入完成页_点击保存", "1.1");
    }
    /**
     * 新_propass活动_进入图片编辑页
     */
    public static void reportDranetraImageEditEnter() {
        // Image edit page entered under the lowercase 新_propass prefix at 1.8.
        report("新_propass活动_图片编辑页_进入", "1.8");
    }
    /**
     * 激励评星_领取奖励
     */
    public static void reportRatingReward() {
        // Reward claimed from the rewarded rating popup.
        report("激励评星_领取奖励", "1.5");
    }
    /**
     * 肌理遮罩_手动触发_下载失败
     */
    public static void reportAbsMaskManualDownloadFail() {
        // Manual texture-mask (肌理遮罩) download failed; 开始下载 and 下载完成 complete the trio, and
        // 手动美颜肌理遮罩 (2.1) and 去痣模型 (1.8.1) use the same three outcomes.
        report("肌理遮罩_手动触发_下载失败", "1.8.1");
    }
    public static void reportVideoSkinCool() {
        // cool skin tone in video editing.
        report("视频编辑功能使用_肤色_cool", "1.1");
    }

    public static void reportTemplateClick3() {
        // Template with 3 images clicked.
        report("资源使用情况_模板_点击模板_3图", "2.3");
    }
    /**
     * 下载弹窗advance包_未自动下载完成
     */
    public static void reportAdvanceNotAutoDone() {
        // Reported by handleDeliveryPack when the advance pack is on first use and isInstall is
        // false.
        report("下载弹窗_advance包_未自动下载完成", "1.0.1");
    }

    /**
     * 功能使用_一键美颜_调参
     */
    public static void reportFeatureOneKeyParam() {
        // Root one-tap beauty tuning event at 1.6; the beauty, filter, makeup and retouch methods
        // append one suffix each.
        report("功能使用_一键美颜_调参", "1.6");
    }
    /**
     * 功能使用情况
     * 一键美颜_应用调参
     */
    public static void reportImageOneKeyParamApply() {
        // One-tap beauty tuning applied in image editing.
        report("图片编辑功能使用_一键美颜_应用调参", "1.6");
    }
    public static void reportAutoBeautyApply() {
        // Auto beauty one-tap applied, at 1.5.
        report("图片编辑功能使用_自动美颜_应用一键", "1.5");
    }
    public static void reportSummerHomeTriggerPopupClick() {
        // Summer home-trigger popup tapped.
        report("夏日活动_首页触发_弹窗点击", "2.2.7");
    }
    /**
     * 相册点击视频
     */
    public static void reportCaptureAlbumClickVideo() {
        // Start of the capture album video chain.
        report("拍摄流程_相册_点击视频", "1.1");
    }
    /**
     * 进入自拍页
     */
    public static void reportDranetraSelfieEnter() {
        // Selfie page entered under the lowercase 新_propass prefix.
        report("新_propass活动_自拍_进入", "1.8");
    }
    /**
     * 编辑流程_用户点击banner图跳转至编辑流程入口上报
     */
    public static void reportBannerEditMainHome(String name) {
        // name fills the slot after Banner图_, so "x" gives "编辑流程_Banner图_x_主页面_点击"; the banner
        // funnel methods share that slot and differ only in the trailing steps.
        report(String.format("编辑流程_Banner图_%s_主页面_点击", name), "1.5");
    }
    /**
     * 肌理遮罩_手动触发_下载完成
     */
    public static void reportAbsMaskManualDownloadDone() {
        // Manual texture-mask download finished.
        report("肌理遮罩_手动触发_下载完成", "1.8.1");
    }
    public static void reportVideoSkinPink() {
        // pink skin tone in video editing.
        report("视频编辑功能使用_肤色_pink", "1.1");
    }
    public static void reportTemplateClick4() {
        // Template with 4 images clicked.
        report("资源使用情况_模板_点击模板_4图", "2.3");
    }
    /**
     * 下载弹窗advance包_自动下载完成
     */
    public static void reportAdvanceAutoDone() {
        // Reported by handleDeliveryPack when the advance pack is on first use and isInstall is
        // true.
        report("下载弹窗_advance包_自动下载完成", "1.0.1");
    }
    /**
     * 功能使用_一键美颜_调参_beauty
     */
    public static void reportOneKeyBeautyBeauty() {
        // One-tap beauty tuning, beauty suffix.
        report("功能使用_一键美颜_调参_beauty", "1.6");
    }
    public static void reportImageFiveEyes3D() {
        // Facial contour (五官立体) root in image editing at 1.0; 下颌, 嘴唇, 眉毛, 脸颊, 额头 and 鼻子 extend it.
        report("图片编辑功能使用_五官立体", "1.0");
    }
    public static void reportColorSeparation() {
        // Split toning (色调分离) in image editing at 2.1.
        report("图片编辑功能使用_色调分离", "2.1");
    }
    /**
     *
     *  存储管理_body编辑包_清理
     */
    public static void reportBodyPackClean() {
        // Body edit pack cleaned from storage management.
        report("存储管理_body编辑包_清理", "1.2");
    }

    /**
     * 相册点击视频_点击保存
     */
    public static void reportCaptureAlbumVideoClickSave() {
        // Save tapped after clicking a video in the capture album.
        report("拍摄流程_相册_点击视频_点击保存", "1.1");
    }

    public static void reportDranetraVideoEditEnter() {
        // Video edit page entered under the lowercase 新_propass prefix.
        report("新_propass活动_视频编辑页_进入", "1.8");
    }

    public static void reportBannerEditAutoSave(String name) {
        // Banner funnel auto save, same name slot as reportBannerEditMainHome.
        report(String.format("编辑流程_Banner图_%s_主页面_自动保存", name), "1.5");
    }

    /**
     * 肌理遮罩_手动触发_开始下载
     */
    public static void reportAbsMaskManualDownloadStart() {
        // Manual texture-mask download started.
        report("肌理遮罩_手动触发_开始下载", "1.8.1");
    }

    public static void reportVideoSkinTanned() {
        // tanned skin tone in video editing.
        report("视频编辑功能使用_肤色_tanned", "1.1");
    }

    /**
     * 模板点击（模板名）
     * @param templateName
     */
    public static void reportTemplateClickByName(String templateName) {
        // Concatenated name; templateName "单图" builds the name reportTemplateClickSingle sends.
        report("资源使用情况_模板_点击模板_" + templateName, "2.3");
    }

    public static void reportAdvanceDialogDownloadClick() {
        // Download tapped in the advance dialog.
        report("下载弹窗_advance弹窗_单击下载", "1.0.1");
    }

    public static void reportOneKeyBeautyFilter() {
        // One-tap beauty tuning, filter suffix.
        report("功能使用_一键美颜_调参_filter", "1.6");
    }

    public static void reportImageFiveEyesChin() {
        // Chin (下颌) contour in image editing.
        report("图片编辑功能使用_五官立体_下颌", "1.0");
    }

    public static void reportImageCrop() {
        // Crop used in image editing.
        report("图片编辑功能使用_裁剪", "1.1");
    }

    public static void reportTutorialPackClean() {
        // Tutorial pack cleaned from storage management.
        report("存储管理_教程包_清理", "1.2");
    }

    /**
     * 相册点击视频_完成页
     */
    public static void reportCaptureAlbumVideoDone() {
        // Capture album video reached the done page.
        report("拍摄流程_相册_点击视频_进入完成页", "1.1");
    }
    /**
     *  新_propass活动_详情页_分享按钮
     */
    public static void reportDranetraDetailShareBtn() {
        // Share button on the detail page, lowercase 新_propass prefix.
        report("新_propass活动_详情页_分享按钮", "1.5");
    }
    public static void reportBannerEditEnterDone(String name) {
        // Banner funnel reaching the done page.
        report(String.format("编辑流程_Banner图_%s_主页面_进入完成页", name), "1.5");
    }
    /**
     *自拍功能_特效功能_第一级
     */
    public static void reportSelfieEffectLevel1() {
        // First-level selfie effect; 第二级 and 第三级 are the other levels, all at 1.4.
        report("自拍功能_特效功能_第一级", "1.4");
    }
    /**
     * 功能使用情况
     * 一键美体_（类型）
     */
    public static void reportVideoOneKeyBody(String type) {
        // type is appended to the video one-tap body name at 1.2.
        report("视频编辑功能使用_一键美体_" + type, "1.2");
    }
    public static void reportVideoSkinWarm() {
        // warm skin tone in video editing.
        report("视频编辑功能使用_肤色_warm", "1.1");
    }
    public static void reportTemplateClickSingle() {
        // Template with a single image clicked.
        report("资源使用情况_模板_点击模板_单图", "2.3");
    }
    /**
     * 下载弹窗advance弹窗_弹出
     */
    public static void reportAdvanceDialogExit() {
        // Advance download dialog shown.
        report("下载弹窗_advance弹窗_弹出", "1.0.1");
    }

    /**
     * 功能使用_一键美颜_调参_makeup
     */
    public static void reportOneKeyBeautyMakeup() {
        // One-tap beauty tuning, makeup suffix.
        report("功能使用_一键美颜_调参_makeup", "1.6");
    }

    public static void reportImageFiveEyesLips() {
        // Lips (嘴唇) contour in image editing.
        report("图片编辑功能使用_五官立体_嘴唇", "1.0");
    }
    /**
     * 图片编辑功能使用_调节_局部
     */
    public static void reportImageAdjustLocal() {
        // Local (局部) adjustment in image editing at 2.1.
        report("图片编辑功能使用_调节_局部", "2.1");
    }
    public static void reportStorageClearCache() {
        // Cache cleared from storage management.
        report("存储管理_清理Cache", "1.2");
    }
    /**
     * 相册点击视频_完成页_保存
     */
    public static void reportCaptureAlbumVideoSave() {
        // Save tapped after the capture album video reached the done page.
        report("拍摄流程_相册_点击视频_进入完成页_点击保存", "1.1");
    }
    /**
     *  新_propass活动_详情页点击领取
     */
    public static void reportDranetraDetailClaim() {
        // Claim tapped on the detail page, lowercase 新_propass prefix.
        report("新_propass活动_详情页_点击领取","1.5");
    }
    /**
     * 编辑流程_用户点击banner图跳转至编辑流程入口上报
     */
    public static void reportBannerEditSaveDone(String name) {
        // Banner funnel save on the done page.
        report(String.format("编辑流程_Banner图_%s_主页面_进入完成页_保存", name), "1.5");
    }

    /**
     *自拍功能_特效功能_第三级
     */
    public static void reportSelfieEffectLevel3() {
        // Third-level selfie effect.
        report("自拍功能_特效功能_第三级", "1.4");
    }
    public static void reportVideoAutoBeauty() {
        // Auto beauty used in video editing.
        report("视频编辑功能使用_自动美颜", "1.1");
    }

    /**
     * 模糊效果使用
     *
     * @param id
     */
    public static void reportBlurEffectUse(String id) {
        // id fills the slot, e.g. "3" gives "资源使用情况_模糊效果_使用_3".
        report(String.format("资源使用情况_模糊效果_使用_%s", id), "2.1");
    }
    public static void reportDownloadDialogReshape() {
        // Body edit pack not yet downloaded when reshape was tapped.
        report("下载弹窗_身体编辑包_未下载_点击reshape", "1.5");
    }
    public static void reportOneKeyBeautyRetouch() {
        // One-tap beauty tuning, retouch suffix.
        report("功能使用_一键美颜_调参_retouch", "1.6");
    }

    public static void reportImageFiveEyesSoften() {
        // Sends the eyebrow (眉毛) contour event.
        report("图片编辑功能使用_五官立体_眉毛", "1.0");
    }
    public static void reportImageAdjustFeature() {
        // Adjust feature used in image editing at 1.1; reportImageAdjustValue appends a name at
        // 1.6.
        report("图片编辑功能使用_调节功能", "1.1");
    }
    public static void reportStorageDeleteResource() {
        // Delete on the resource management page.
        report("存储管理_资源管理页面_删除", "1.2");
    }
    /**
     * 相册
     */
    public static void reportCaptureAlbumEnter() {
        // Capture album entered.
        report("拍摄流程_相册_进入", "1.1");
    }

    public static void reportNewRatingPopupExit() {
        // New rating popup shown at 1.7.
        report("新评星弹窗_弹出", "1.7");
    }
    /**
     * 编辑流程_用户点击Banner图跳转至编辑流程入口上报
     */
    public static void reportBannerEditEnterEdit(String name) {
        // Banner funnel entering the edit page.
        report(String.format("编辑流程_Banner图_%s_主页面_进入编辑页", name), "1.5");
    }

    /**
     *自拍功能_特效功能_第二级
     */
    public static void reportSelfieEffectLevel2() {
        // Second-level selfie effect.
        report("自拍功能_特效功能_第二级", "1.4");
    }
    public static void reportVideoAutoBeautyValue(String name) {
        // name fills the slot; "应用一键" builds the name reportVideoAutoBeautyOneKey sends at 1.5.
        report(String.format("视频编辑功能使用_自动美颜_%s", name), "1.1");
    }
    /**
     * 图片滤镜资源使用
     * 使用_（# 滤镜ID）
     *
     */
    public static void reportFilterUse(String id) {
        // Image filter used, by id, at 1.5.
        report(String.format("资源使用情况_滤镜_使用_%s", id), "1.5");
    }

    public static void reportDownloadBodyNotAutoDone() {
        // Reported by handleDeliveryPack when the body pack is on first use and isInstall is
        // false.
        report("下载弹窗_身体编辑包_未自动下载完成", "1.0.1");
    }

    public static void reportFiveEyesOneKeyClick() {
        // Facial reshape one-tap click under the 功能使用 prefix, not 视频编辑功能使用.
        report("功能使用_五官重塑_点击一键", "1.5");
    }
    public static void reportFiveEyesCheek() {
        // Cheek (脸颊) contour in image editing.
        report("图片编辑功能使用_五官立体_脸颊", "1.0");
    }
    public static void reportAdjustColor() {
        // Color adjustment at 1.9; reportImageAdjustValue("Color") builds the same name at 1.6.
        report("图片编辑功能使用_调节功能_Color", "1.9");
    }
    public static void reportStorageEnter() {
        // Resource management page entered, distinct from reportStorageEnterOnly's 存储管理_进入.
        report("存储管理_资源管理页面_进入", "1.2");
    }

    /**
     * 视频保存
     * 使用滤镜
     */
    public static void reportCaptureVideoSaveFilter() {
        // Video saved with a filter during capture; reportCaptureVideoDefaultParam covers default
        // parameters.
        report("拍摄流程_视频保存_使用滤镜", "1.0");
    }
    /**
     * 新评星弹窗
     * 跳转至GP商店
     */
    public static void reportNewRatingGpJump() {
        // New rating popup sent the user to GP at 1.7; reportRatingPopupJumpGp sends 评星弹窗_跳转到GP at
        // 1.0.
        report("新评星弹窗_跳转到GP", "1.7");
    }
    public static void reportEditFiveEyesHomeShow() {
        // Facial reshape funnel home shown.
        report("编辑流程_五官重塑_主页面_展示", "1.0");
    }
    /**
     * 资源统计_becoco
     * @param des
     * @param resId
     */
    public static void reportSelfieEffect(String des, String resId) {
        // Each argument goes through AnalyticsHelper.formatParam and is joined after 自拍特效_ with
        // "_", then sent through reportStat under the fixed category; formatParam runs before
        // reportStat's try, so anything it throws reaches the caller.
        reportStat("自拍特效_" + AnalyticsHelper.formatParam(des) + "_" + AnalyticsHelper.formatParam(resId), "1.4");
    }
    /**
     * 自动美颜_应用一键
     */
    public static void reportVideoAutoBeautyOneKey() {
        // Video auto beauty one-tap applied at 1.5.
        report("视频编辑功能使用_自动美颜_应用一键", "1.5");
    }
    public static void reportFilterUseCategory(String categoryName) {
        // Filter category used.
        report(String.format("资源使用情况_滤镜_使用分类_%s", categoryName), "1.5");
    }

    public static void reportDownloadBodyAutoDone() {
        // Reported by handleDeliveryPack when the body pack is on first use and isInstall is true.
        report("下载弹窗_身体编辑包_自动下载完成", "1.0.1");
    }

    public static void reportMakeupAdjustConfirm() {
        // Change confirmed in the makeup adjust-point menu at 1.7.
        report("功能使用_美妆_美妆调节点菜单_确定更改", "1.7");
    }
    public static void reportFiveEyesForehead() {
        // Forehead (额头) contour in image editing.
        report("图片编辑功能使用_五官立体_额头", "1.0");
    }
    public static void reportAdjustDetail() {
        // Detail adjustment at 1.9.
        report("图片编辑功能使用_调节功能_Detail", "1.9");
    }
    /**
     * 存储-进入
     */
    public static void reportStorageEnterOnly() {
        // Storage management entered, the outer page as opposed to the resource management page.
        report("存储管理_进入", "1.2");
    }

    public static void reportCaptureVideoDefaultParam() {
        // Video saved with default parameters during capture.
        report("拍摄流程_视频保存_使用默认参数", "1.0");
    }
    public static void reportDeviceCpu0Small() {
        // One cell of the device stats grid: cpu0 to cpu4 plus cpu未知, each crossed with 0_4g,
        // 4_6g, 6_8g and 8g及以上; every cell is its own method and literal at 1.2.
        report("机型统计_cpu0_0_4g", "1.2");
    }
    public static void reportEditFiveEyesHomeClick() {
        // Facial reshape funnel home clicked.
        report("编辑流程_五官重塑_主页面_点击", "1.0");
    }
    /**
     * 最大渲染耗时0-100ms
     */
    public static void reportSelfieMnnRender0() {
        // MNN selfie render bucket 0_100ms; this literal joins 耗时 and 0_100ms with no underscore,
        // unlike the _100_150ms and _150ms buckets.
        report("自拍相机_MNN_最大渲染耗时0_100ms", "2.2.2");
    }
    public static void reportVideoAdjustFeature() {
        // Adjust feature used in video editing at 1.1.
        report("视频编辑功能使用_调节功能", "1.1");
    }
    public static void reportFilterExport(String id) {
        // Filter exported, by id.
        report(String.format("资源使用情况_滤镜_导出_%s", id), "1.5");
    }
    public static void reportDownloadBodyEditSingle() {
        // Download tapped in the body edit dialog.
        report("下载弹窗_身体编辑弹窗_单击下载", "1.0.1");
    }
    public static void reportMakeupAdjustMenuEnter() {
        // Makeup adjust-point menu entered.
        report("功能使用_美妆_美妆调节点菜单_进入", "1.7");
    }
    public static void reportFiveEyesNose() {
        // Nose (鼻子) contour in image editing.
        report("图片编辑功能使用_五官立体_鼻子", "1.0");
    }
    public static void reportAdjustLight() {
        // Light adjustment at 1.9.
        report("图片编辑功能使用_调节功能_Light", "1.9");
    }
    public static void reportImportFaceDefaultFace() {
        // Imported image finished face recognition with the default Face.
        report("导入图片_完成人脸识别_默认Face", "2.1");
    }
    public static void reportCaptureResourceHd() {
        // HD in the recording (录像) resource family; the photo (拍照) family at 1740 onward mirrors
        // these entries.
        report("拍摄流程_资源使用_录像_HD", "1.9");
    }

    public static void reportDeviceCpu0Mid() {
        // cpu0 with 4_6g.
        report("机型统计_cpu0_4_6g", "1.2");
    }

    public static void reportEditFiveEyesDoneEnter() {
        // Facial reshape funnel reaching the done page.
        report("编辑流程_五官重塑_主页面_进入完成页", "1.0");
    }
    /**
     * 自拍相机_MNN_最大渲染耗时_100_150ms
     */
    public static void reportSelfieMnnRender100() {
        // MNN selfie render bucket 100_150ms.
        report("自拍相机_MNN_最大渲染耗时_100_150ms", "2.2.2");
    }

    public static void reportVideoAdjustValue(String name) {
        // name fills the video adjust slot at 1.6.
        report(String.format("视频编辑功能使用_调节功能_%s", name), "1.6");
    }

    public static void reportFilterExportCategory(String name) {
        // Filter exported by category.
        report(String.format("资源使用情况_滤镜_导出分类_%s", name), "1.5");
    }


    public static void reportDownloadBodyEditExit() {
        // Body edit dialog shown.
        report("下载弹窗_身体编辑弹窗_弹出", "1.0.1");
    }
    public static void reportMakeupParam() {
        // Makeup tuning root at 1.6; beauty, makeup and retouch suffixes follow.
        report("功能使用_美妆_调参", "1.6");
    }
    public static void reportFiveEyesRestore() {
        // Sends the facial reshape (五官重塑) image event at 1.0.
        report("图片编辑功能使用_五官重塑", "1.0");
    }
    public static void reportImageAdjustValue(String name) {
        // name fills the image adjust slot at 1.6.
        report(String.format("图片编辑功能使用_调节功能_%s", name), "1.6");
    }
    public static void reportImportFaceDefaultFilter() {
        // Imported image finished face recognition with the default Filter.
        report("导入图片_完成人脸识别_默认Filter", "2.1");
    }
    public static void reportCaptureResourceOriginal() {
        // Original in the recording resource family at 1.5.
        report("拍摄流程_资源使用_录像_Original", "1.5");
    }

    public static void reportDeviceCpu0High() {
        // cpu0 with 6_8g.
        report("机型统计_cpu0_6_8g", "1.2");
    }

    public static void reportEditFiveEyesDoneSave() {
        // Facial reshape done-page save.
        report("编辑流程_五官重塑_主页面_进入完成页_保存", "1.0");
    }

    /**
     * 自拍相机_MNN_最大渲染耗时_150ms
     */
    public static void reportSelfieMnnRender150() {
        // MNN selfie render bucket 150ms.
        report("自拍相机_MNN_最大渲染耗时_150ms", "2.2.2");
    }
    /**
     * 身体编辑_全身磨皮
     */
    public static void reportVideoBodyPolish() {
        // Full-body smoothing in video editing.
        report("视频编辑功能使用_身体编辑_全身磨皮", "1.5");
    }
    public static void reportFilterClick(String filterName) {
        // Filter clicked, by name.
        report(String.format("资源使用情况_滤镜_点击_%s", filterName), "1.5");
    }

    /**
     * 下载管理_figure详情页_点击use
     */
    public static void reportDownloadManageFigureUse() {
        // use tapped on the figure detail page.
        report("下载管理_figure详情页_点击use", "1.2");
    }
    /**
     * 功能使用情况
     * 美妆
     * 调参_beauty
     */
    public static void reportMakeupParamBeauty() {
        // Makeup tuning, beauty suffix.
        report("功能使用_美妆_调参_beauty", "1.6");
    }
    public static void reportFiveEyesRestoreValue(String name) {
        // name fills the slot at 1.3; "应用一键" builds the name reportFiveEyesApplyOneKey sends at
        // 1.5.
        report(String.format("图片编辑功能使用_五官重塑_%s", name), "1.3");
    }
    public static void reportImageBodyPolish() {
        // Full-body smoothing in image editing; 手动匀肤, 手动磨皮, 自动匀肤 and 自动磨皮 extend this name.
        report("图片编辑功能使用_身体编辑_全身磨皮", "1.5");
    }
    public static void reportManualMakeupMaskFail() {
        // Manual beauty texture-mask download failed at 2.1.
        report("手动美颜肌理遮罩_手动触发_下载失败", "2.1");
    }
    public static void reportCaptureResourceNatural() {
        // natural in the recording resource family.
        report("拍摄流程_资源使用_录像_natural", "1.5");
    }
    public static void reportDeviceCpu08Plus() {
        // cpu0 with 8g及以上.
        report("机型统计_cpu0_8g及以上", "1.2");
    }
    public static void reportEditFiveEyesEditEnter() {
        // Facial reshape funnel entering the edit page.
        report("编辑流程_五官重塑_主页面_进入编辑页", "1.0");
    }
    /**
     * 自拍相机_VNN_最大渲染耗时0_100ms
     */
    public static void reportSelfieVnnRender0() {
        // VNN selfie render bucket 0_100ms, with the same missing underscore as the MNN one.
        report("自拍相机_VNN_最大渲染耗时0_100ms", "2.2.2");
    }
    public static void reportVideoBodyMaterialManual() {
        // Manual body shaping in video editing, under 身材编辑 rather than 身体编辑.
        report("视频编辑功能使用_身材编辑_手动美体", "1.1");
    }
    public static void reportFilterClickCategory(String categoryName) {
        // Filter category clicked.
        report(String.format("资源使用情况_滤镜_点击分类_%s", categoryName), "1.5");
    }
    /**
     * 下载管理_figure详情页_点击下载
     */
    public static void reportDownloadFigureDownload() {
        // Download tapped on the figure detail page.
        report("下载管理_figure详情页_点击下载", "1.2");
    }
    /**
     * 功能使用情况
     * 美妆
     * 调参_makeup
     */
    public static void reportMakeupParamMakeup() {
        // Makeup tuning, makeup suffix.
        report("功能使用_美妆_调参_makeup", "1.6");
    }
    public static void reportFiveEyesRestoreDetail(String name1,String name2) {
        // name1 then name2 are appended in order, e.g. ("a", "b") gives "图片编辑功能使用_五官重塑_a_b".
        report(String.format("图片编辑功能使用_五官重塑_%s_%s",name1,name2), "1.3");
    }
    public static void reportImageBodyPolishManualSmooth() {
        // Manual even-skin (手动匀肤) step of full-body smoothing.
        report("图片编辑功能使用_身体编辑_全身磨皮_手动匀肤", "1.5");
    }
    public static void reportManualMakeupMaskDone() {
        // Manual beauty texture-mask download finished.
        report("手动美颜肌理遮罩_手动触发_下载完成", "2.1");
    }
    public static void reportCaptureResourceFiveEyes() {
        // Facial reshape in the recording resource family at 1.4.
        report("拍摄流程_资源使用_录像_五官重塑", "1.4");
    }
    public static void reportDeviceCpu1Small() {
        // cpu1 with 0_4g.
        report("机型统计_cpu1_0_4g", "1.2");
    }
    public static void reportNewEditSingleBody() {
        // Single body in the 新新 edit flow at 1.3; the face counterparts use 1.2.
        report("新新_编辑流程_单人体", "1.3");
    }
    /**
     * 自拍相机_VNN_最大渲染耗时_100_150ms
     */
    public static void reportSelfieVnnRender100() {
        // VNN selfie render bucket 100_150ms.
        report("自拍相机_VNN_最大渲染耗时_100_150ms", "2.2.2");
    }
    /**
     * 身材编辑_手动美体
     * @param param
     */
    public static void reportVideoMaterialManualBody(String param) {
        // param fills the manual body shaping slot in video editing.
        report(String.format("视频编辑功能使用_身材编辑_手动美体_%s", param), "1.1");
    }
    /**
     * 特效使用情况——使用
     * @param name
     */
    public static void reportEffectUse(String name) {
        // Effect used by name at 1.9, while the category events use 1.5.
        report(String.format("资源使用情况_特效_使用_%s", name), "1.9");
    }
    public static void reportDownloadManageFigureEnter() {
        // figure detail page entered.
        report("下载管理_figure详情页_进入", "1.2");
    }
    /**
     * 功能使用情况
     * 美妆
     * 调参_retouch
     */
    public static void reportMakeupParamRetouch() {
        // Makeup tuning, retouch suffix.
        report("功能使用_美妆_调参_retouch", "1.6");
    }
    public static void reportFiveEyesApplyOneKey() {
        // One-tap facial reshape applied in image editing at 1.5.
        report("图片编辑功能使用_五官重塑_应用一键", "1.5");
    }
    public static void reportImageBodyPolishManualPolish() {
        // Manual smoothing (手动磨皮) step of full-body smoothing.
        report("图片编辑功能使用_身体编辑_全身磨皮_手动磨皮", "1.5");
    }

    public static void reportManualMakeupMaskStart() {
        // Manual beauty texture-mask download started.
        report("手动美颜肌理遮罩_手动触发_开始下载", "2.1");
    }
    public static void reportCaptureResourceMode() {
        // Mode in the recording resource family.
        report("拍摄流程_资源使用_录像_模式", "1.9");
    }
    public static void reportDeviceCpu14Mid() {
        // cpu1 with 4_6g.
        report("机型统计_cpu1_4_6g", "1.2");
    }
    public static void reportNewEditSingleFace() {
        // Single face in the 新新 edit flow at 1.2.
        report("新新_编辑流程_单人脸", "1.2");
    }
    /**
     * 自拍相机_VNN_最大渲染耗时_150ms
     */
    public static void reportSelfieVnnRender150() {
        // VNN selfie render bucket 150ms.
        report("自拍相机_VNN_最大渲染耗时_150ms", "2.2.2");
    }
    public static void reportVideoMaterialAutoBody() {
        // Auto body shaping in video editing.
        report("视频编辑功能使用_身材编辑_自动美体", "1.1");
    }
    /**
     * 特效使用情况——使用分类
     * @param category
     */
    public static void reportEffectUseCategory(String category) {
        // Effect category used at 1.5.
        report(String.format("资源使用情况_特效_使用分类_%s", category), "1.5");
    }

    /**
     * 应用使用次数
     */
    public static void reportDownloadFilterDetailUse() {
        // use tapped on the filter detail page.
        report("下载管理_filter详情页_点击use", "1.2");
    }
    /**
     * 功能使用情况
     * 美妆
     * 进入菜单
     */
    public static void reportMakeupEnterMenu() {
        // Makeup menu entered at 1.7.
        report("功能使用_美妆_进入菜单", "1.7");
    }
    public static void reportImageRepairFace() {
        // Side-face repair (修侧脸) in image editing.
        report("图片编辑功能使用_修侧脸", "1.7");
    }
    public static void reportImageBodyPolishAutoPolish() {
        // Auto even-skin (自动匀肤) step of full-body smoothing.
        report("图片编辑功能使用_身体编辑_全身磨皮_自动匀肤", "1.5");
    }
    public static void reportCaptureBannerSave(String point) {
        // point fills the banner slot of the capture flow, e.g. "x" gives "拍摄流程_Banner图_x_保存".
        report(String.format("拍摄流程_Banner图_%s_保存", point), "1.5");
    }
    public static void reportCaptureResourceFilter() {
        // Filter in the recording resource family.
        report("拍摄流程_资源使用_录像_滤镜", "1.4");
    }
    public static void reportDeviceCpu16Plus() {
        // Sends the cpu1 6_8g cell.
        report("机型统计_cpu1_6_8g", "1.2");
    }
    public static void reportEditStyleHomeClick() {
        // Hairstyle (发型) edit funnel home clicked.
        report("编辑流程_发型_主页面_点击", "1.0");
    }
    public static void reportSelfieShortcutPopupExit() {
        // Selfie-camera shortcut popup 1 shown at 2.4.
        report("自拍相机快捷方式_弹窗1_弹出", "2.4");
    }

    /**
     * 身材编辑_自动美体
     * @param param
     */
    public static void reportVideoMaterialAutoBodyValue(String param) {
        // param fills the auto body shaping slot in video editing.
        report(String.format("视频编辑功能使用_身材编辑_自动美体_%s", param), "1.1");
    }
    /**
     * 特效使用情况——导出
     * @param name
     */
    public static void reportEffectExport(String name) {
        // Effect exported by name.
        report(String.format("资源使用情况_特效_导出_%s", name), "1.9");
    }
    /**
     * advance包——触发_全身磨皮匀肤
     */
    public static void reportAdvanceEraseSkinAll() {
        // Advance package trigger for full-body smoothing; 模糊, 特效, 美瞳, 肤色 and 自动美颜 are its sibling
        // triggers, all at 1.8.1.
        report("Advance压缩包_触发_全身磨皮匀肤", "1.8.1");
    }
    /**
     * 资源下载次数
     */
    public static void reportDownloadFilterDetailDownload() {
        // Download tapped on the filter detail page.
        report("下载管理_filter详情页_点击下载", "1.2");
    }
    /**
     * 自动美颜
     */
    public static void reportFeatureAutoBeautyClick() {
        // Auto beauty one-tap click under the 功能使用 prefix.
        report("功能使用_自动美颜_点击一键", "1.5");
    }
    public static void reportImageComicFilter() {
        // Comic filter used in image editing at 2.2.
        report("图片编辑功能使用_动漫滤镜", "2.2");
    }
    public static void reportImageBodyPolishAuto() {
        // Auto smoothing (自动磨皮) step of full-body smoothing.
        report("图片编辑功能使用_身体编辑_全身磨皮_自动磨皮", "1.5");
    }
    public static void reportCaptureBannerEnterCapture(String point) {
        // Capture banner reaching the capture done page.
        report(String.format("拍摄流程_Banner图_%s_进入拍摄完成页", point), "1.5");
    }
    public static void reportCaptureResourceEffect() {
        // Effect in the recording resource family.
        report("拍摄流程_资源使用_录像_特效", "1.4");
    }
    public static void reportDeviceCpu18Plus() {
        // Sends the cpu1 8g及以上 cell.
        report("机型统计_cpu1_8g及以上", "1.2");
    }
    public static void reportEditStyleHomeDone() {
        // Hairstyle funnel reaching the done page.
        report("编辑流程_发型_主页面_进入完成页", "1.0");
    }
    /**
     * 弹窗按钮点击
     */
    public static void reportSelfieShortcutConfirm() {
        // Confirm tapped on shortcut popup 1.
        report("自拍相机快捷方式_弹窗1_确认", "2.4");
    }

    public static void reportVideoFreeStretch() {
        // Free stretch in video body editing.
        report("视频编辑功能使用_身材编辑_自由拉伸", "1.1");
    }
    /**
     * 特效使用情况——导出分类
     * @param category
     */
    public static void reportEffectExportCategory(String category) {
        // Effect category exported.
        report(String.format("资源使用情况_特效_导出分类_%s", category), "1.5");
    }
    /**
     * advance包——触发_模糊
     */
    public static void reportAdvanceBlur() {
        // Advance package trigger for blur.
        report("Advance压缩包_触发_模糊", "1.8.1");
    }
    public static void reportComicFilterLoadFail() {
        // Comic filter load failed, _100 variant; _40, _60 and named causes (其他未知原因, 服务器拥挤, 网络问题)
        // are separate methods.
        report("动漫滤镜_加载失败_100", "2.2");
    }
    public static void reportImageHair() {
        // Hair used in image editing; 染发 and 柔顺 extend this name at 2.4.1.
        report("图片编辑功能使用_头发", "1.0");
    }
    public static void reportImageBodyCleavage() {
        // Cleavage body edit in image editing.
        report("图片编辑功能使用_身材编辑_乳沟", "1.0");
    }
    public static void reportCaptureBannerEnterCamera(String point) {
        // Capture banner entering the capture page.
        report(String.format("拍摄流程_Banner图_%s_进入拍摄页", point), "1.5");
    }
    public static void reportCaptureResourceBeauty2() {
        // Makeup in the recording resource family at 2.1.
        report("拍摄流程_资源使用_录像_美妆", "2.1");
    }
    public static void reportDeviceCpu2Small() {
        // cpu2 with 0_4g.
        report("机型统计_cpu2_0_4g", "1.2");
    }
    public static void reportEditStyleDoneSave() {
        // Hairstyle funnel done-page save.
        report("编辑流程_发型_主页面_进入完成页_保存", "1.0");
    }
    public static void reportSelfieShortcutOpenCamera() {
        // Shortcut opened the app into the camera.
        report("自拍相机快捷方式_打开应用_进入camera", "2.4");
    }

    public static void reportVideoFaceFullness() {
        // Face fullness (面部丰盈) in video editing at 2.3.
        report("视频编辑功能使用_面部丰盈", "2.3");
    }
    /**
     * 特效使用情况——点击
     * @param name
     */
    public static void reportEffectClick(String name) {
        // Effect clicked by name.
        report(String.format("资源使用情况_特效_点击_%s", name), "1.9");
    }
    /**
     * advance包——触发_特效
     */
    public static void reportAdvanceTriggerEffect() {
        // Advance package trigger for effects.
        report("Advance压缩包_触发_特效", "1.8.1");
    }
    /**
     * 应用使用次数
     */
    public static void reportDownloadMakeupDetailClick() {
        // use tapped on the makeup detail page.
        report("下载管理_makeup详情页_点击use", "1.2");
    }
    public static void reportComicLoadFail40() {
        // Comic filter load failed, _40 variant.
        report("动漫滤镜_加载失败_40", "2.2");
    }
    public static void reportImageHairDye() {
        // Hair dye at 2.4.1.
        report("图片编辑功能使用_头发_染发", "2.4.1");
    }
    public static void reportImageBodyManualBeauty() {
        // Manual body shaping in image editing at 1.0.
        report("图片编辑功能使用_身材编辑_手动美体", "1.0");
    }
    public static void reportCameraSave() {
        // Camera capture flow save at 1.6.
        report("拍摄流程_camera_保存", "1.6");
    }
    public static void reportCaptureResourceBeautyDetail() {
        // Beauty (美颜) in the recording resource family.
        report("拍摄流程_资源使用_录像_美颜", "1.4");
    }
    public static void reportDeviceCpu2Mid() {
        // cpu2 with 4_6g.
        report("机型统计_cpu2_4_6g", "1.2");
    }
    public static void reportEditStyleHomeEnterEdit() {
        // Hairstyle funnel entering the edit page.
        report("编辑流程_发型_主页面_进入编辑页", "1.0");
    }
    public static void reportSelfieShortcutOpenEnterCamera() {
        // Sends the shortcut event for opening into the home page (进入首页).
        report("自拍相机快捷方式_打开应用_进入首页", "2.4");
    }
    /**
     * 视频编辑流程
     * 单人体
     */
    public static void reportVideoEditSingleBody() {
        // Single body in the video edit flow at 1.1.
        report("视频编辑流程_单人体", "1.1");
    }
    /**
     * 特效使用情况——点击分类
     * @param category
     */
    public static void reportEffectClickCategory(String category) {
        // Effect category clicked.
        report(String.format("资源使用情况_特效_点击分类_%s", category), "1.5");
    }
    /**
     * advance包——触发_美瞳
     */
    public static void reportAdvanceTriggerBeautyShape() {
        // Sends the advance package trigger for 美瞳 (colored contacts).
        report("Advance压缩包_触发_美瞳", "1.8.1");
    }
    /**
     * 资源下载次数
     */
    public static void reportDownloadMakeupDetailDownload() {
        // Download tapped on the makeup detail page.
        report("下载管理_makeup详情页_点击下载", "1.2");
    }
    public static void reportComicLoadFail60() {
        // Comic filter load failed, _60 variant.
        report("动漫滤镜_加载失败_60", "2.2");
    }
    public static void reportImageHairSoft() {
        // Hair smoothing (柔顺) at 2.4.1.
        report("图片编辑功能使用_头发_柔顺", "2.4.1");
    }
    /**
     * 身材编辑_手动美体
     * @param param
     */
    public static void reportImageBodyManualBeautyValue(String param) {
        // param fills the image manual body shaping slot.
        report(String.format("图片编辑功能使用_身材编辑_手动美体_%s", param), "1.0");
    }
    public static void reportCameraEnterDonePage() {
        // Camera flow reaching the capture done page.
        report("拍摄流程_camera_进入拍摄完成页", "1.6");
    }
    public static void reportCaptureResourceAdjust() {
        // Adjust in the recording resource family.
        report("拍摄流程_资源使用_录像_调节", "1.9");
    }
    public static void reportDeviceCpu2High() {
        // cpu2 with 6_8g.
        report("机型统计_cpu2_6_8g", "1.2");
    }
    public static void reportNewEditMultiBody() {
        // Multiple bodies in the 新新 edit flow at 1.3.
        report("新新_编辑流程_多人体", "1.3");
    }
    /**
     * 自拍页资源使用情况-特效-使用分类
     *
     */
    public static void reportSelfieResourceEffectCategory(String category) {
        // category fills the selfie-page effect use slot at 1.8.1.
        report(String.format("自拍页资源使用情况_特效_使用分类_%s", category), "1.8.1");
    }
    public static void reportVideoEditSingleFace() {
        // Single face in the video edit flow.
        report("视频编辑流程_单人脸", "1.1");
    }
    /**
     * 美妆使用
     * @param beautyId
     */
    public static void reportBeautyUse(String beautyId) {
        // Makeup used by id at 1.3.2.
        report(String.format("资源使用情况_美妆_使用_%s", beautyId), "1.3.2");
    }
    /**
     *  跟随压缩包触发
     */
    public static void reportAdvanceTriggerSkin() {
        // Advance package trigger for skin tone.
        report("Advance压缩包_触发_肤色", "1.8.1");
    }
    /**
     * 资源进入次数
     */
    public static void reportDownloadMakeupDetailEnter() {
        // Makeup detail page entered.
        report("下载管理_makeup详情页_进入", "1.2");
    }
    public static void reportComicLoadFailOther() {
        // Comic filter load failed for an unknown reason.
        report("动漫滤镜_加载失败_其他未知原因", "2.2");
    }
    public static void reportImageMakeup() {
        // Makeup look (妆容) in image editing; reportImageMakeupValue appends a value.
        report("图片编辑功能使用_妆容", "1.0");
    }
    public static void reportImageBodyChest() {
        // Pectorals (胸肌) body edit in image editing.
        report("图片编辑功能使用_身材编辑_胸肌", "1.0");
    }
    public static void reportCameraEnterCameraPage() {
        // Camera flow entering the capture page.
        report("拍摄流程_camera_进入拍摄页", "1.6");
    }
    /**
     * 拍照入口
     */
    public static void reportCaptureResourceHdPhoto() {
        // HD in the photo (拍照) resource family.
        report("拍摄流程_资源使用_拍照_HD", "1.9");
    }
    public static void reportDeviceCpu28Plus() {
        // cpu2 with 8g及以上.
        report("机型统计_cpu2_8g及以上", "1.2");
    }

    public static void reportEditMultiBody2() {
        // Two bodies in the edit flow at 1.4; _3, _4 and _5 are separate methods, without the 新新
        // prefix.
        report("编辑流程_多人体_2", "1.4");
    }
    /**
     * 自拍页资源使用情况-特效-导出分类
     *
     */
    public static void reportSelfieEffectExportCategory(String category) {
        // category fills the selfie-page effect export slot.
        report(String.format("自拍页资源使用情况_特效_导出分类_%s", category), "1.8.1");
    }

    public static void reportVideoEditMultiBody() {
        // Multiple bodies in the video edit flow at 1.1; the count variants _2 to _5 use 1.4.
        report("视频编辑流程_多人体", "1.1");
    }
    /**
     * 美妆点击
     * @param beautyId
     */
    public static void reportBeautyClick(String beautyId) {
        // Makeup clicked by id.
        report(String.format("资源使用情况_美妆_点击_%s", beautyId), "1.3.2");
    }
    /**
     *  跟随压缩包触发
     */
    public static void reportAdvanceTriggerAutoBeauty() {
        // Advance package trigger for auto beauty.
        report("Advance压缩包_触发_自动美颜", "1.8.1");
    }
    /**
     * 应用使用次数
     */
    public static void reportDownloadTattooDetailClick() {
        // use tapped on the tattoo detail page.
        report("下载管理_tattoo详情页_点击use", "1.2");
    }
    public static void reportComicLoadFailServer() {
        // Comic filter load failed with the server crowded.
        report("动漫滤镜_加载失败_服务器拥挤", "2.2");
    }
    public static void reportImageMakeupValue(String param) {
        // param fills the makeup look slot at 1.3.
        report(String.format("图片编辑功能使用_妆容_%s", param), "1.3");
    }
    public static void reportImageBodyAutoBeauty() {
        // Auto body shaping in image editing.
        report("图片编辑功能使用_身材编辑_自动美体", "1.0");
    }
    public static void reportCaptureFiveEyesSave() {
        // Facial reshape capture save.
        report("拍摄流程_五官重塑_主页面_保存", "1.5");
    }
    /**
     * 拍照入口
     */
    public static void reportCaptureResourceOriginalPhoto() {
        // Original in the photo resource family.
        report("拍摄流程_资源使用_拍照_Original", "1.5");
    }
    public static void reportDeviceCpu3Small() {
        // cpu3 with 0_4g.
        report("机型统计_cpu3_0_4g", "1.2");
    }
    public static void reportEditMultiBody3() {
        // Three bodies in the edit flow.
        report("编辑流程_多人体_3", "1.4");
    }
    /**
     * 自拍页资源使用情况-特效-点击的分类
     *
     */
    public static void reportSelfieEffectClickCategory(String category) {
        // category fills the selfie-page effect click slot.
        report(String.format("自拍页资源使用情况_特效_点击分类_%s", category), "1.8.1");
    }
    public static void reportVideoMultiBody2() {
        // Two bodies in the video edit flow.
        report("视频编辑流程_多人体_2", "1.4");
    }
    /**
     * 点击导出按钮
     * @param id
     */
    public static void reportAutoSelfieExport(String id) {
        // id fills the 自拍Mode export slot at 1.9.
        report(String.format("资源使用情况_自拍Mode_导出_%s", id), "1.9");
    }
    /**
     * 统计广告展示次数
     */
    public static void reportBannerAdShow() {
        // Banner ad shown at 1.8.
        report("Banner广告_展示", "1.8");
    }
    /**
     * 资源下载次数
     */
    public static void reportDownloadTattooDownload() {
        // Download tapped on the tattoo detail page.
        report("下载管理_tattoo详情页_点击下载", "1.2");
    }
    public static void reportComicLoadFailNetwork() {
        // Comic filter load failed with a network problem.
        report("动漫滤镜_加载失败_网络问题", "2.2");
    }
    public static void reportAutoSelfieClick(String id) {
        // id fills the 自拍Mode click slot.
        report(String.format("资源使用情况_自拍Mode_点击_%s", id), "1.9");
    }

    /**
     * 统计广告触发次数
     * （应触发广告的页面）
     */
    public static void reportBannerAdTriggerPage() {
        // A page where a banner ad should have been triggered, the denominator beside
        // reportBannerAdShow.
        report("Banner广告_应触发广告的页面", "1.8");
    }
    /**
     * 资源进入次数
     */
    public static void reportDownloadTattooEnter() {
        // Tattoo detail page entered.
        report("下载管理_tattoo详情页_进入", "1.2");
    }
    public static void reportComicLoadProgress100() {
        // Comic filter load progress at _100; _40 and _60 are separate methods.
        report("动漫滤镜_加载进度_100", "2.2");
    }
    public static void reportImageManualBeautyValue(String param) {
        // param is appended to the manual beauty name at 1.3.
        report("图片编辑功能使用_手动美颜_" + param, "1.3");
    }
    public static void reportImageBodyFreeStretch() {
        // Free stretch in image body editing.
        report("图片编辑功能使用_身材编辑_自由拉伸", "1.0");
    }
    public static void reportCaptureFiveEyesEnterCapturePage() {
        // Facial reshape capture entering the capture page.
        report("拍摄流程_五官重塑_主页面_进入拍摄页", "1.5");
    }
    public static void reportCaptureResourcePhotoFiveEyes() {
        // Facial reshape in the photo resource family.
        report("拍摄流程_资源使用_拍照_五官重塑", "1.4");
    }
    public static void reportDeviceCpu3High() {
        // Sends the cpu3 6_8g cell.
        report("机型统计_cpu3_6_8g", "1.2");
    }
    public static void reportEditMultiBody5() {
        // Five bodies in the edit flow.
        report("编辑流程_多人体_5", "1.4");
    }
    public static void reportVideoDoneNext() {
        // Next tapped on the video done page.
        report("视频_编辑完成页_Next", "2.1");
    }
    public static void reportVideoMultiBody4() {
        // Four bodies in the video edit flow.
        report("视频编辑流程_多人体_4", "1.4");
    }
    public static void reportAutoSelfieMakeupUse(String id) {
        // id fills the selfie makeup set use slot at 2.1.
        report(String.format("资源使用情况_自拍美妆_使用套妆_%s", id), "2.1");
    }
    public static void reportImageManualBeauty() {
        // Manual beauty in image editing at 1.3.
        report("图片编辑功能使用_手动美颜", "1.3");
    }
    /**
     * 身材编辑_自动美体
     * @param param
     */
    public static void reportImageBodyAutoBeautyValue(String param) {
        // param fills the image auto body shaping slot.
        report(String.format("图片编辑功能使用_身材编辑_自动美体_%s", param), "1.0");
    }
    public static void reportCaptureFiveEyesDonePage() {
        // Facial reshape capture reaching the capture done page.
        report("拍摄流程_五官重塑_主页面_进入拍摄完成页", "1.5");
    }
    /**
     * 拍照入口
     */
    public static void reportCaptureResourcePhotoNatural() {
        // natural in the photo resource family.
        report("拍摄流程_资源使用_拍照_natural", "1.5");
    }
    public static void reportDeviceCpu3Mid() {
        // Sends the cpu3 4_6g cell.
        report("机型统计_cpu3_4_6g", "1.2");
    }
    public static void reportEditMultiBody4() {
        // Four bodies in the edit flow.
        report("编辑流程_多人体_4", "1.4");
    }

    public static void reportVideoDoneAlbum() {
        // Album tapped on the video done page.
        report("视频_编辑完成页_Album", "2.1");
    }

    public static void reportVideoMultiBody3() {
        // Three bodies in the video edit flow.
        report("视频编辑流程_多人体_3", "1.4");
    }
    public static void reportAutoSelfieBeautyCategory(String category) {
        // category fills the selfie makeup category use slot.
        report(String.format("资源使用情况_自拍美妆_使用分类_%s", category), "2.1");
    }
    /**
     * 对比结果图片分享
     */
    public static void reportBeforeAfterShare(String source) {
        // source is appended after 分享_, e.g. "x" gives "BeforeAfter_图片_分享_x".
        report("BeforeAfter_图片_分享_" + source, "2.1");
    }
    public static void reportDownloadResourceCenterUse() {
        // use tapped in the resource center.
        report("下载管理_资源中心_点击use", "1.2");
    }
    public static void reportComicLoadProgress40() {
        // Comic filter load progress at _40.
        report("动漫滤镜_加载进度_40", "2.2");
    }
    public static void reportImageCurveColor() {
        // Curve color grading in image editing at 2.2.
        report("图片编辑功能使用_曲线调色", "2.2");
    }
    public static void reportImageBodyLock() {
        // Sends the collarbone (锁骨) body edit event.
        report("图片编辑功能使用_身材编辑_锁骨", "1.0");
    }
    /**
     * 拍摄流程_图片保存_使用滤镜
     */
    public static void reportCaptureImageSaveFilter() {
        // Image saved with a filter during capture.
        report("拍摄流程_图片保存_使用滤镜", "1.0");
    }
    /**
     * 拍照入口
     */
    public static void reportCaptureResourceMode2() {
        // Mode in the photo resource family.
        report("拍摄流程_资源使用_拍照_模式", "1.9");
    }
    public static void reportDeviceCpu3Plus() {
        // cpu3 with 8g及以上.
        report("机型统计_cpu3_8g及以上", "1.2");
    }
    public static void reportNewEditMultiFace() {
        // Multiple faces in the 新新 edit flow at 1.2.
        report("新新_编辑流程_多人脸", "1.2");
    }
    /**
     * 点击分享
     */
    public static void reportVideoDoneShare(String source) {
        // source is appended to the video done-page share name.
        report("视频_编辑完成页_点击分享_" + source, "2.1");
    }
    public static void reportVideoMultiBody5() {
        // Five bodies in the video edit flow.
        report("视频编辑流程_多人体_5", "1.4");
    }
    public static void reportAutoSelfieMakeupSetClick(String id) {
        // id fills the selfie makeup set click slot.
        report(String.format("资源使用情况_自拍美妆_点击套妆_%s", id), "2.1");
    }
    /**
     * 对比结果图片点击保存
     */
    public static void reportBeforeAfterSave() {
        // Save tapped on the before/after image.
        report("BeforeAfter_图片_点击保存", "2.1");
    }
    public static void reportDownloadResourceCenterDownload() {
        // Download tapped in the resource center.
        report("下载管理_资源中心_点击下载", "1.2");
    }
    public static void reportComicLoadProgress60() {
        // Comic filter load progress at _60.
        report("动漫滤镜_加载进度_60", "2.2");
    }
    /**
     * 模板
     */
    public static void reportImageTemplate() {
        // Template used in image editing at 2.3.
        report("图片编辑功能使用_模板", "2.3");
    }

    public static void reportImageBodyAbs() {
        // Abs line (马甲线) body edit in image editing.
        report("图片编辑功能使用_身材编辑_马甲线", "1.0");
    }
    /**
     * 拍摄流程_图片保存_使用默认参数
     */
    public static void reportCaptureImageSaveDefault() {
        // Image saved with default parameters during capture.
        report("拍摄流程_图片保存_使用默认参数", "1.0");
    }

    /**
     * 拍照入口
     */
    public static void reportCaptureResourceFilter2() {
        // Filter in the photo resource family.
        report("拍摄流程_资源使用_拍照_滤镜", "1.4");
    }
    public static void reportDeviceCpu4Small() {
        // cpu4 with 0_4g.
        report("机型统计_cpu4_0_4g", "1.2");
    }
    public static void reportEditMultiFace2() {
        // Two faces in the edit flow at 1.4.
        report("编辑流程_多人脸_2", "1.4");
    }
    public static void reportVideoEffect(String des, String resIds) {
        // Built like reportSelfieEffect but with the 视频特效_ prefix; formatParam runs outside
        // reportStat's try here too.
        reportStat("视频特效_" + AnalyticsHelper.formatParam(des) + "_" + AnalyticsHelper.formatParam(resIds), "1.4");
    }
    public static void reportVideoMultiFace() {
        // Multiple faces in the video edit flow at 1.1.
        report("视频编辑流程_多人脸", "1.1");
    }
    /**
     * 点击的分类
     * @param category
     */
    public static void reportAutoSelfieMakeupClick(String category) {
        // category fills the selfie makeup category click slot.
        report(String.format("资源使用情况_自拍美妆_点击分类_%s", category), "2.1");
    }
    /**
     * 对比结果点击进入
     */
    public static void reportBeforeAfterEnterClick() {
        // Before/after entered by click.
        report("BeforeAfter_点击进入", "2.1");
    }
    public static void reportDownloadResourceCenterEnter() {
        // Resource center entered.
        report("下载管理_资源中心_进入", "1.2");
    }
    public static void reportComicManualCancelLoad100() {
        // Comic filter load cancelled by hand at _100; _40 and _60 are separate methods.
        report("动漫滤镜_手动取消加载_100", "2.2");
    }
    public static void reportImageBlur() {
        // Blur in image editing at 1.1.
        report("图片编辑功能使用_模糊", "1.1");
    }
    public static void reportImageRepair() {
        // Reshape (重塑) in image editing at 1.0.
        report("图片编辑功能使用_重塑", "1.0");
    }
    /**
     * 拍摄流程_录像完成_自动保存
     */
    public static void reportCaptureRecordDoneAutoSave() {
        // Recording finished and saved automatically; the record chain continues with 进入完成页 and
        // its _保存 and _分享.
        report("拍摄流程_录像完成_自动保存", "1.0");
    }
    public static void reportCaptureResourcePhotoEffect() {
        // Effect in the photo resource family.
        report("拍摄流程_资源使用_拍照_特效", "1.4");
    }
    public static void reportDeviceCpu4Mid() {
        // cpu4 with 4_6g.
        report("机型统计_cpu4_4_6g", "1.2");
    }
    public static void reportEditMultiFace3() {
        // Three faces in the edit flow.
        report("编辑流程_多人脸_3", "1.4");
    }
    public static void reportVideoCurve() {
        // Curve in video editing at 2.3.
        report("视频编辑功能使用_Curve", "2.3");
    }
    public static void reportVideoMultiFace2() {
        // Two faces in the video edit flow.
        report("视频编辑流程_多人脸_2", "1.4");
    }
    /**
     * 对比结果视频分享
     */
    public static void reportBeforeAfterVideoShare(String source) {
        // source is appended to the before/after video share name.
        report("BeforeAfter_视频_分享_" + source, "2.1");
    }
    /**
     * 主编辑流程，新图片编辑页
     * 保存点击
     */
    public static void reportMainEditNewImageSave() {
        // Save tapped on the new image edit page; the done-page 点击保存 and 保存成功 events are separate
        // names.
        report("主编辑流程_新图片编辑页_点击保存", "1.0");
    }
    public static void reportComicManualCancel40() {
        // Comic filter load cancelled by hand at _40.
        report("动漫滤镜_手动取消加载_40", "2.2");
    }
    public static void reportImageEraserUse() {
        // Eraser pen used at 2.4; 仿制图章 and 消除笔 extend this name.
        report("图片编辑功能使用_消除笔", "2.4");
    }
    public static void reportImageFaceFullness() {
        // Face fullness in image editing at 2.3.
        report("图片编辑功能使用_面部丰盈", "2.3");
    }
    /**
     * 拍摄流程_录像完成_进入完成页
     */
    public static void reportCaptureRecordDoneEnterDone() {
        // Recording reached the done page.
        report("拍摄流程_录像完成_进入完成页", "1.0");
    }
    public static void reportCaptureResourcePhotoMakeup() {
        // Makeup in the photo resource family at 2.1.
        report("拍摄流程_资源使用_拍照_美妆", "2.1");
    }
    public static void reportDeviceCpu4High() {
        // cpu4 with 6_8g.
        report("机型统计_cpu4_6_8g", "1.2");
    }
    public static void reportEditMultiFace4() {
        // Four faces in the edit flow.
        report("编辑流程_多人脸_4", "1.4");
    }
    public static void reportVideoGrain() {
        // Grain in video editing at 2.3.
        report("视频编辑功能使用_Grain", "2.3");
    }
    public static void reportVideoMultiFace3() {
        // Three faces in the video edit flow.
        report("视频编辑流程_多人脸_3", "1.4");
    }

    public static void reportCpuModelUnknown() {
        // Sends 非发达国家用户数 at 2.2.2, the counterpart of reportCountryUserCount's 发达国家用户数;
        // EventReporter.report is the same method as the unqualified report.
        EventReporter.report("非发达国家用户数", "2.2.2");
    }
    /**
     * 恢复购买页面
     * 加载失败
     */
    public static void reportDranetraRestorePurchaseLoadFail() {
        // The restore-purchase events use the Propass活动 prefix without 新, so they are distinct
        // from the 新_Dranetra family.
        EventReporter.report("Propass活动_恢复购买_加载失败", "1.6");
    }

    /**
     * 仅在首次记录时上报 advance/body 资源包是否已自动下载完成，之后清除记录
     */
    public static void handleDeliveryPack(String packName, boolean isInstall) {
        // Both pack names come from the same GPDeliveryManager.INS instance, so the branch taken
        // depends only on what it returns for packName.
        GPDeliveryManager manager = GPDeliveryManager.INS;
        // equals is called on the manager's name, so a null packName matches neither branch and
        // nothing is reported or cleared.
        if (manager.getAdvancePackName().equals(packName)) {
            // Reporting happens only while DeliveryPrefs still marks the advance pack's first use.
            if (DeliveryPrefs.getInstance().isAdvanceFirstUse()) {
                // isInstall picks the outcome: true sends 下载弹窗_advance包_自动下载完成, false sends
                // 下载弹窗_advance包_未自动下载完成.
                if (isInstall) {
                    reportAdvanceAutoDone();
                } else {
                    reportAdvanceNotAutoDone();
                }
                // Cleared after reporting; report catches Exceptions, so this runs even if logging
                // fails. A first call with the advance name and isInstall true reports once and
                // clears the flag; a second call with the same name reports nothing.
                DeliveryPrefs.getInstance().setAdvanceFirstUseDone();
            }
        } else if (manager.getBodyPackName().equals(packName)) {
            // Checked only when packName is not the advance name, so if both names were equal the
            // advance branch would win.
            if (DeliveryPrefs.getInstance().isBodyFirstUse()) {
                if (isInstall) {
                    reportDownloadBodyAutoDone();
                } else {
                    reportDownloadBodyNotAutoDone();
                }
                // Same first-use gate for the body pack; its flag is separate from the advance
                // flag.
                DeliveryPrefs.getInstance().setBodyFirstUseDone();
            }
        }
    }
    /**
     * 对比视频——保存
     */
    public static void reportBeforeAfterVideoSave() {
        // Save tapped on the before/after video.
        report("BeforeAfter_视频_点击保存", "2.1");
    }
    /**
     * 主编辑流程，新图片编辑页
     * 进入
     */
    public static void reportMainEditNewImageEnter() {
        // New image edit page entered.
        report("主编辑流程_新图片编辑页_进入", "1.0");
    }
    public static void reportComicManualCancel60() {
        // Comic filter load cancelled by hand at _60.
        report("动漫滤镜_手动取消加载_60", "2.2");
    }
    public static void reportImageEraserCopyStamp() {
        // Clone stamp (仿制图章) mode of the eraser pen.
        report("图片编辑功能使用_消除笔_仿制图章", "2.4");
    }
    public static void reportImageGranule() {
        // Grain (颗粒) in image editing at 1.7.
        report("图片编辑功能使用_颗粒", "1.7");
    }
    /**
     * 拍摄流程_录像完成_进入完成页—保存
     */
    public static void reportCaptureRecordDoneSave() {
        // Save on the recording done page.
        report("拍摄流程_录像完成_进入完成页_保存", "1.0");
    }
    public static void reportCapturePhotoBeauty() {
        // Beauty in the photo resource family.
        report("拍摄流程_资源使用_拍照_美颜", "1.4");
    }
    public static void reportDeviceCpu4Plus() {
        // cpu4 with 8g及以上.
        report("机型统计_cpu4_8g及以上", "1.2");
    }
    public static void reportEditMultiFace5() {
        // Five faces in the edit flow.
        report("编辑流程_多人脸_5", "1.4");
    }
    public static void reportVideoHsl() {
        // HSL in video editing at 2.3.
        report("视频编辑功能使用_HSL", "2.3");
    }
    public static void reportVideoMultiFace4() {
        // Four faces in the video edit flow.
        report("视频编辑流程_多人脸_4", "1.4");
    }
    /**
     * 恢复购买页面
     * 成功登录
     */
    public static void reportDranetraRestoreSuccessLogin() {
        // Restore-purchase login succeeded under the Propass活动 prefix without 新.
        EventReporter.report("Propass活动_恢复购买_成功登录", "1.6");
    }
    /**
     * 主编辑_主页面_进入完成页
     */
    public static void reportMainEditNewImageDone() {
        // New image edit page reached the done page.
        report("主编辑流程_新图片编辑页_进入完成页", "1.0");
    }
    /**
     * 点击图片编辑
     */
    public static void reportComicClickImageEdit() {
        // Comic filter entered from the image edit page.
        report("动漫滤镜_点击_图片编辑页", "2.2");
    }
    public static void reportImageEraserErase() {
        // Eraser mode of the eraser pen.
        report("图片编辑功能使用_消除笔_消除笔", "2.4");
    }
    public static void reportSummerInnerPopupExit() {
        // Summer purchase-page popup shown; 自动弹出 and 点击 are the sibling events.
        EventReporter.report("夏日活动_内购页_弹窗_弹出", "2.2.7");
    }
    /**
     * 拍摄流程_录像完成_进入完成页_分享
     */
    public static void reportCaptureRecordDoneShare() {
        // Share on the recording done page.
        report("拍摄流程_录像完成_进入完成页_分享", "1.0");
    }
    public static void reportCaptureResourcePhotoAdjust() {
        // Adjust in the photo resource family.
        report("拍摄流程_资源使用_拍照_调节", "1.9");
    }
    public static void reportDeviceCpuUnknown04() {
        // Unknown CPU with 0_4g.
        report("机型统计_cpu未知_0_4g", "1.2");
    }
    public static void reportMakeupMainClick() {
        // Makeup look edit funnel home clicked.
        report("编辑流程_妆容_主页面_点击", "1.0");
    }
    public static void reportVideoSplitTone() {
        // SplitTone in video editing at 2.3.
        report("视频编辑功能使用_SplitTone", "2.3");
    }
    public static void reportVideoMultiFace5() {
        // Five faces in the video edit flow.
        report("视频编辑流程_多人脸_5", "1.4");
    }
    /**
     * 预设功能_美妆_使用预设
     */
    public static void reportPresetMakeupUse() {
        // Makeup preset used at 2.4.1; 设置预设 and the 调整 (adjust) presets are sibling events.
        report("预设功能_美妆_使用预设", "2.4.1");
    }
    /**
     * 恢复购买页面
     * 登录弹窗弹出
     */
    public static void reportDranetraRestoreLoginPopupExit() {
        // Restore-purchase login popup shown.
        EventReporter.report("Propass活动_恢复购买_登录弹窗_弹出", "1.6");
    }
    /**
     * 主编辑流程，新图片编辑页
     * 进入完成页点击Next
     */
    public static void reportMainEditNewImageNext() {
        // Next tapped on the new image done page.
        report("主编辑流程_新图片编辑页_进入完成页_点击Next", "1.0");
    }
    /**
     * 点击小按钮
     */
    public static void reportComicClickSmallButton() {
        // Comic filter entered from the home small button.
        report("动漫滤镜_点击_首页小按钮", "2.2");
    }
    public static void reportImageFilterDark() {
        // Dark-theme filter in image editing at 1.6.
        report("图片编辑功能使用_滤镜功能_深色版", "1.6");
    }
    public static void reportSummerInnerPopupAutoExit() {
        // Summer purchase-page popup shown automatically.
        EventReporter.report("夏日活动_内购页_弹窗_自动弹出", "2.2.7");
    }
    /**
     * 拍摄流程_拍摄比例_1_1
     */
    public static void reportCaptureRatio11() {
        // 1:1 capture ratio; 3_4, 9_16 and full are separate methods.
        report("拍摄流程_拍摄比例_1_1", "1.0");
    }
    public static void reportCaptureTotalEnter() {
        // Every capture entry in total, at 1.6.
        report("拍摄流程_总进入拍摄", "1.6");
    }
    /**
     * 关闭闪光灯
     */
    public static void reportCaptureFlashOff() {
        // Flash turned off.
        report("拍摄流程_闪光灯_关闭", "1.0");
    }
    public static void reportDeviceCpuUnknown46() {
        // Unknown CPU with 4_6g.
        report("机型统计_cpu未知_4_6g", "1.2");
    }
    public static void reportDeviceCpuUnknown68() {
        // Unknown CPU with 6_8g.
        report("机型统计_cpu未知_6_8g", "1.2");
    }
    /**
     * 编辑流程_妆容_主页面_进入完成页
     */
    public static void reportMakeupMainDone() {
        // Makeup look funnel reaching the done page.
        report("编辑流程_妆容_主页面_进入完成页", "1.0");
    }
    public static void reportMakeupMainDoneSave() {
        // Makeup look funnel done-page save.
        report("编辑流程_妆容_主页面_进入完成页_保存", "1.0");
    }
    /**
     * 视频编辑功能使用_一键美体
     */
    public static void reportVideoOneKeyBody2() {
        // Sends the bare video one-tap body name at 1.2, the base reportVideoOneKeyBody extends.
        report("视频编辑功能使用_一键美体", "1.2");
    }
    /**
     * 无人体
     */
    public static void reportVideoNoBody() {
        // No body found in the video edit flow.
        report("视频编辑流程_无人体", "1.1");
    }
    public static void reportVideoNoFace() {
        // No face found in the video edit flow.
        report("视频编辑流程_无人脸", "1.1");
    }
    /**
     * 预设功能_美妆_设置预设
     */
    public static void reportPresetMakeupSet() {
        // Makeup preset set.
        report("预设功能_美妆_设置预设", "2.4.1");
    }
    /**
     * 新图片编辑页进入完成页保存成功
     */
    public static void reportMainEditNewImageDoneSave() {
        // Save succeeded on the new image done page.
        report("主编辑流程_新图片编辑页_进入完成页_保存成功", "1.0");
    }
    public static void reportMainEditNewImageDoneSaveClick() {
        // Save tapped on the new image done page.
        report("主编辑流程_新图片编辑页_进入完成页_点击保存", "1.0");
    }
    /**
     * 动漫滤镜
     * 首页banner
     */
    public static void reportComicClickHomeBanner() {
        // Comic filter entered from the home banner.
        report("动漫滤镜_点击_首页banner", "2.2");
    }
    public static void reportImageFilter() {
        // Filter used in image editing at 1.0.
        report("图片编辑功能使用_滤镜", "1.0");
    }
    public static void reportSummerInnerPopupClick() {
        // Summer purchase-page popup tapped.
        EventReporter.report("夏日活动_内购页_弹窗_点击", "2.2.7");
    }
    /**
     * 拍摄流程_拍摄比例_3_4
     */
    public static void reportCaptureRatio34() {
        // 3:4 capture ratio.
        report("拍摄流程_拍摄比例_3_4", "1.0");
    }
    /**
     * 打开闪光灯
     */
    public static void reportCaptureFlashOn() {
        // Flash turned on.
        report("拍摄流程_闪光灯_开启", "1.0");
    }
    /**
     * 插屏广告
     * 如果广告不是马上出来的,点击行为前提是广告已出来,
     */
    public static void reportInterstitialPrepareExit() {
        // Interstitial ad about to show; reportInterstitialPopupSuccess marks when it actually
        // appears.
        EventReporter.report("插屏广告_准备弹出", "1.7");
    }
    public static void reportDeviceCpuUnknown8Plus() {
        // Unknown CPU with 8g及以上.
        report("机型统计_cpu未知_8g及以上", "1.2");
    }
    /**
     * 妆容_主页面_进入编辑页
     */
    public static void reportMakeupMainEnterEdit() {
        // Makeup look funnel entering the edit page.
        report("编辑流程_妆容_主页面_进入编辑页", "1.0");
    }
    /**
     * 视频编辑功能使用_一键美颜
     */
    public static void reportVideoOneKeyBeautyUse() {
        // One-tap beauty in video editing at 1.1.
        report("视频编辑功能使用_一键美颜", "1.1");
    }
    /**
     * 设置页
     * pro卡片展示
     */
    public static void reportSettingsProCardShow() {
        // Pro user card shown on the settings page; the vip card is a separate event.
        report("设置页_pro用户卡片_展示", "1.8");
    }
    /**
     * 预设功能_调整_使用预设
     */
    public static void reportPresetAdjustUse() {
        // Adjust preset used.
        report("预设功能_调整_使用预设", "2.4.1");
    }
    /**
     * 预设功能_调整_设置预设
     */
    public static void reportPresetAdjustSet() {
        // Adjust preset set.
        report("预设功能_调整_设置预设", "2.4.1");
    }
    /**
     * 进入内购页
     */
    public static void reportDranetraEnterInnerPage() {
        // This is entering the Dranetra purchase page. The year and month outcomes are separate
        // click and success events.
        report("Propass活动_进入内购页", "1.6");
    }
    public static void reportNewDranetraDetailEnter() {
        // Detail page entered under uppercase 新_Propass, while the other detail-page events use
        // lowercase 新_propass.
        report("新_Propass活动_详情页_进入", "1.5");
    }
    /**
     * 主编辑流程_新视频编辑页_点击保存
     */
    public static void reportMainEditNewVideoSave() {
        // Save tapped on the new video edit page.
        report("主编辑流程_新视频编辑页_点击保存", "1.1");
    }
    /**
     * 下载模型_手动_下载失败
     */
    public static void reportDeGhostDownloadFail() {
        // Mole-removal (去痣) model download failed; 开始下载 and 下载完成 complete the trio.
        EventReporter.report("去痣模型_手动触发_下载失败", "1.8.1");
    }
    /**
     * 下载模型_手动_下载完成
     */
    public static void reportDeGhostDownloadDone() {
        // Mole-removal model download finished.
        report("去痣模型_手动触发_下载完成", "1.8.1");
    }
    public static void reportImageFilterDarkEnter() {
        // Dark-theme image filter entered.
        report("图片编辑功能使用_滤镜功能_深色版_进入", "1.6");
    }
    public static void reportImageEffectFeature() {
        // Effects used in image editing at 1.9.
        report("图片编辑功能使用_特效", "1.9");
    }
    public static void reportSummerImageEditEnter() {
        // Summer image edit page entered.
        EventReporter.report("夏日活动_图片编辑页_进入", "2.2.7");
    }
    /**
     * 拍摄流程_拍摄比例_9_16
     */
    public static void reportCaptureRatio916() {
        // 9:16 capture ratio.
        report("拍摄流程_拍摄比例_9_16", "1.0");
    }
    /**
     * 插屏广告
     * 这里是指广告真正出来.
     */
    public static void reportInterstitialPopupSuccess() {
        // Interstitial ad shown.
        EventReporter.report("插屏广告_弹出成功", "1.7");
    }
    /**
     * 完成页按钮
     */
    public static void reportTemplateEnterDoneButton() {
        // Template entered from the done-page button; 编辑页菜单, 首页banner and 首页小按钮 are the other
        // entries.
        report("模板进入_完成页按钮", "2.3");
    }
    /**
     * 编辑流程_开始识别人体
     */
    public static void reportNewEditStartFace() {
        // Sends the body-recognition start (开始识别人体) event in the 新新 flow at 1.3.
        report("新新_编辑流程_开始识别人体", "1.3");
    }
    /**
     * 视频编辑功能使用_一键美颜_调参
     * @param param
     */
    public static void reportVideoOneKeyBeautyParam(String param) {
        // param is appended to the video one-tap beauty name at 1.2.
        report("视频编辑功能使用_一键美颜_" + param, "1.2");
    }
    /**
     * 设置页
     * pro用户权限说明页点击分享
     */
    public static void reportSettingsProPermissionShare() {
        // Share tapped on the pro permission page.
        report("设置页_pro用户权限说明页页_点击分享", "1.8");
    }
    /**
     * 首次进入，wifi进入应用
     */
    public static void reportNewUserFirstWifi() {
        // First app entry on wifi; 其他, 无网络 and 移动网络 are the other network variants at 1.5.
        report("新首次进入应用_wifi", "1.5");
    }
    /**
     * 进入内购页-年订阅-成功
     */
    public static void reportDranetraEnterInnerYearSuccess() {
        // Yearly subscription succeeded from the Propass purchase page.
        report("Propass活动_进入内购页_年订阅_成功", "1.6");
    }
    /**
     * 主编辑流程_新视频编辑页_进入
     */
    public static void reportMainEditNewVideoPageEnter() {
        // New video edit page entered.
        report("主编辑流程_新视频编辑页_进入", "1.1");
    }
    /**
     * 下载模型_手动_开始下载
     */
    public static void reportDeGhostDownloadStart() {
        // Mole-removal model download started.
        EventReporter.report("去痣模型_手动触发_开始下载", "1.8.1");
    }
    public static void reportImagePortraitRepair() {
        // Portrait quality repair (画质修复) in image editing.
        report("图片编辑功能使用_画质修复", "1.4");
    }
    public static void reportSummerCompletePopupExit() {
        // Summer done-page popup shown.
        EventReporter.report("夏日活动_完成页_弹窗_弹出", "2.2.7");
    }
    public static void reportSummerCompletePopupClick() {
        // Summer done-page popup tapped.
        report("夏日活动_完成页_弹窗_点击", "2.2.7");
    }
    /**
     * 拍摄流程_拍摄比例_full
     */
    public static void reportCaptureRatioFull() {
        // Full-screen capture ratio.
        report("拍摄流程_拍摄比例_full", "1.0");
    }
    /**
     * 教程下载弹窗
     * 弹出
     */
    public static void reportTutorialDownloadPopupExit() {
        // Tutorial download popup shown.
        EventReporter.report("教程_下载弹窗_弹出", "1.2");
    }
    /**
     * 编辑页菜单
     */
    public static void reportTemplateEnterEditMenu() {
        // Template entered from the edit-page menu.
        report("模板进入_编辑页菜单", "2.3");
    }
    /**
     * 编辑流程_开始识别人脸
     */
    public static void reportNewEditStartFaceRecognize() {
        // Face recognition started in the 新新 flow at 1.2.
        report("新新_编辑流程_开始识别人脸", "1.2");
    }
    /**
     * 五官立体
     */
    public static void reportVideoFiveEyesStereo() {
        // Facial contour root in video editing; the feature variants extend this name at 1.1.
        report("视频编辑功能使用_五官立体", "1.1");
    }
    /**
     * 设置页
     * pro用户权限说明页进入次数
     */
    public static void reportSettingsProPermissionEnter() {
        // Pro permission page entered.
        report("设置页_pro用户权限说明页页_进入", "1.8");
    }
    /**
     * 首次进入，其他网络下进入应用
     */
    public static void reportNewUserOther() {
        // First app entry on another network.
        report("新首次进入应用_其他", "1.5");
    }
    /**
     * 进入内购页-年订阅-点击
     */
    public static void reportDranetraInnerYearClick() {
        // Yearly subscription tapped on the Propass purchase page.
        report("Propass活动_进入内购页_年订阅_点击", "1.6");
    }
    /**
     * 主编辑流程_新视频编辑页_进入完成页
     */
    public static void reportMainEditNewVideoDone() {
        // New video edit page reached the done page.
        report("主编辑流程_新视频编辑页_进入完成页", "1.1");
    }
    /**
     * 发达国家用户数量
     */
    public static void reportCountryUserCount() {
        // Developed-country user count at 2.2.2.
        EventReporter.report("发达国家用户数", "2.2.2");
    }
    /**
     * 功能使用情况_纹身
     */
    public static void reportImageTexture() {
        // Tattoo used in image editing.
        report("图片编辑功能使用_纹身", "1.0");
    }
    /**
     * 夏日满足条件的用户数
     */
    public static void reportSummerSatisfiedUser() {
        // Users who meet the summer campaign conditions.
        EventReporter.report("夏日活动_满足条件的用户", "2.2.7");
    }
    /**
     * 拍摄流程_摄像头_前置
     */
    public static void reportCaptureFrontCamera() {
        // Front camera in capture.
        report("拍摄流程_摄像头_前置", "1.0");
    }
    /**
     * 教程下载弹窗
     * 点击下载
     */
    public static void reportTutorialDownloadPopupClick() {
        // Download tapped in the tutorial download popup.
        EventReporter.report("教程_下载弹窗_点击下载", "1.2");
    }
    /**
     * 首页banner
     */
    public static void reportTemplateEnterBannerHome() {
        // Template entered from the home banner.
        report("模板进入_首页banner", "2.3");
    }
    /**
     * 编辑流程_无人体
     */
    public static void reportNewEditNoBody() {
        // No body in the 新新 flow at 1.3.
        report("新新_编辑流程_无人体", "1.3");
    }
    /**
     * 五官立体
     * 下颌
     */
    public static void reportVideoFiveEyesChin() {
        // Chin contour in video editing.
        report("视频编辑功能使用_五官立体_下颌", "1.1");
    }

    /**
     * 设置页
     * vip用户卡片展示
     */
    public static void reportSettingsVipCardShow() {
        // vip card shown on the settings page.
        EventReporter.report("设置页_vip用户卡片_展示", "1.8");
    }
    /**
     * 首次进入，无网络
     */
    public static void reportNewUserNoNetwork() {
        // First app entry with no network.
        report("新首次进入应用_无网络", "1.5");
    }
    /**
     * 进入内购页-月订阅-成功
     */
    public static void reportDranetraInnerMonthSuccess() {
        // Monthly subscription succeeded from the Propass purchase page.
        report("Propass活动_进入内购页_月订阅_成功", "1.6");
    }
    /**
     * 主编辑流程_新视频编辑页_进入完成页_保存成功
     */
    public static void reportMainEditNewVideoDoneSave() {
        // Save succeeded on the new video done page.
        report("主编辑流程_新视频编辑页_进入完成页_保存成功", "1.1");
    }
    /**
     * 编辑完成页
     * album
     */
    public static void reportImageEditDoneAlbum() {
        // Album tapped on the image done page.
        EventReporter.report("图片_编辑完成页_Album", "2.1");
    }
    /**
     * 缩头
     */
    public static void reportImageShrink() {
        // Head shrink root in image editing; Manual, Neck, Shrink and Slide extend it, each
        // capitalised.
        report("图片编辑功能使用_缩头", "1.0");
    }
    /**
     * 登录弹窗-单击login
     */
    public static void reportSummerLoginSingleLogin() {
        // login tapped in the summer login popup.
        EventReporter.report("夏日活动_登录弹窗_单击login", "2.2.7");
    }
    /**
     * 拍摄流程_摄像头_后置
     */
    public static void reportCameraRearCamera() {
        // Rear camera in capture.
        report("拍摄流程_摄像头_后置", "1.0");
    }
    /**
     * 教程_教程页_进入
     */
    public static void reportTutorialPageEnter() {
        // Tutorial page entered.
        report("教程_教程页_进入", "1.2");
    }
    /**
     * 首页小按钮
     */
    public static void reportTemplateEnterBannerEdit() {
        // Sends the template entry from the home small button (首页小按钮).
        report("模板进入_首页小按钮", "2.3");
    }

    /**
     * 编辑流程_无人脸
     */
    public static void reportNewEditNoFace() {
        // No face in the 新新 flow at 1.2.
        report("新新_编辑流程_无人脸", "1.2");
    }
    /**
     * 五官立体_全脸
     */
    public static void reportVideoFiveEyesFullFace() {
        // Full-face contour in video editing.
        report("视频编辑功能使用_五官立体_全脸", "1.1");
    }
    /**
     * 设置页
     * vip用户权限说明页分享
     */
    public static void reportSettingsVipPermissionShare() {
        // Share tapped on the vip permission page.
        report("设置页_vip用户权限说明页页_点击分享", "1.8");
    }
    /**
     * 首次进入，移动网络下进入应用
     */
    public static void reportNewUserWifi() {
        // Sends the first-entry event for the mobile network (移动网络) variant.
        report("新首次进入应用_移动网络", "1.5");
    }
    /**
     * 进入内购页-月订阅-点击
     */
    public static void reportDranetraInnerMonthClick() {
        // Monthly subscription tapped on the Propass purchase page.
        report("Propass活动_进入内购页_月订阅_点击", "1.6");
    }
    /**
     * 主编辑流程_新视频编辑页_进入完成页_点击Next
     */
    public static void reportMainEditNewVideoDoneNext() {
        // Next tapped on the new video done page.
        report("主编辑流程_新视频编辑页_进入完成页_点击Next", "1.1");
    }
    /**
     * 编辑完成页
     * next
     */
    public static void reportImageEditDoneNext() {
        // Next tapped on the image done page.
        EventReporter.report("图片_编辑完成页_Next", "2.1");
    }
    /**
     * 缩头_Manual
     */
    public static void reportImageShrinkManual() {
        // Manual head shrink.
        report("图片编辑功能使用_缩头_Manual", "1.0");
    }
    /**
     * 登录弹窗弹出
     */
    public static void reportSummerLoginPopupExit() {
        // Summer login popup shown.
        EventReporter.report("夏日活动_登录弹窗_弹出", "2.2.7");
    }
    /**
     * 拍摄流程_滤镜_主页面—保存
     */
    public static void reportCaptureFilterHomeSave() {
        // Capture filter funnel save.
        report("拍摄流程_滤镜_主页面_保存", "1.5");
    }
    /**
     * 教程_编辑弹窗状态_展示
     */
    public static void reportTutorialEditPopupStatusShow() {
        // Tutorial edit popup shown.
        report("教程_编辑弹窗状态_展示", "1.4");
    }
    /**
     * 消除笔功能包
     * 下载弹窗
     * 下载成功
     */
    public static void reportEraserPackDownloadSuccess() {
        // Eraser pack downloaded from its dialog; 弹出 and 点击下载 are the other steps at 2.4.
        report("消除笔功能包_下载弹窗_下载成功", "2.4");
    }
    /**
     * 编辑流程_滤镜_主页面—点击
     */
    public static void reportEditFilterHomeClick() {
        // Filter edit funnel home clicked; 进入编辑页, 进入完成页 and its _保存 follow.
        report("编辑流程_滤镜_主页面_点击", "1.5");
    }
    /**
     * 视频编辑功能使用
     * 五官立体_嘴唇
     */
    public static void reportVideoFiveEyesLips() {
        // Lips contour in video editing.
        report("视频编辑功能使用_五官立体_嘴唇", "1.1");
    }
    /**
     * 设置页
     * vip用户权限说明页进入
     */
    public static void reportSettingsVipPermissionEnter() {
        // vip permission page entered.
        report("设置页_vip用户权限说明页页_进入", "1.8");
    }
    /**
     * 首页资源中心入口点击
     */
    public static void reportHomeResourceEntry() {
        // Resource center entry tapped on the home page.
        report("首页_资源中心入口", "1.8");
    }
    /**
     * advanced包_自动下载_首次进入应用
     */
    public static void reportAdvancedAutoDownloadFirstEnter() {
        // This name starts with advanced包, unlike the advance包 download-dialog events and the
        // Advance压缩包 triggers, so the three families do not share a prefix.
        EventReporter.report("advanced包_自动下载_首次进入应用", "1.0");
    }
    /**
     * 主编辑流程_新视频编辑页_进入完成页—点击保存
     */
    public static void reportMainEditNewVideoDoneSaveClick() {
        // Save tapped on the new video done page.
        report("主编辑流程_新视频编辑页_进入完成页_点击保存", "1.1");
    }
    /**
     * 编辑完成页
     * 分享
     */
    public static void reportImageEditDoneShare(String source) {
        // source is appended to the image done-page share name.
        EventReporter.report("图片_编辑完成页_分享_" + source, "2.1");
    }
    /**
     * 缩头_Neck
     */
    public static void reportImageShrinkNeck() {
        // Neck head shrink.
        report("图片编辑功能使用_缩头_Neck", "1.0");
    }
    /**
     * 登录弹窗_本地登录成功
     */
    public static void reportSummerLoginLocalSuccess() {
        // Local login succeeded in the summer login popup.
        EventReporter.report("夏日活动_登录弹窗_本地登录成功", "2.2.7");
    }
    /**
     * 拍摄流程_滤镜_主页面—进入拍摄完成页
     */
    public static void reportCaptureFilterHomeEnterCapture() {
        // Capture filter funnel reaching the capture done page.
        report("拍摄流程_滤镜_主页面_进入拍摄完成页", "1.5");
    }
    /**
     * 教程_编辑弹窗状态_点击
     */
    public static void reportTutorialEditPopupClick() {
        // Tutorial edit popup tapped.
        report("教程_编辑弹窗状态_点击", "1.4");
    }
    /**
     * 消除笔功能包
     * 下载弹窗
     * 弹出
     */
    public static void reportEraserPackDownloadPopupExit() {
        // Eraser pack dialog shown.
        report("消除笔功能包_下载弹窗_弹出", "2.4");
    }
/**
     * 编辑流程_滤镜_主页面—进入完成页
     */
    public static void reportEditFilterHomeDone() {
        // Filter edit funnel reaching the done page.
        report("编辑流程_滤镜_主页面_进入完成页", "1.5");
    }
    /**
     * 视频编辑功能使用
     * 五官立体_鼻子
     */
    public static void reportVideoFiveEyesNose() {
        // Nose contour in video editing.
        report("视频编辑功能使用_五官立体_鼻子", "1.1");
    }
    /**
     * 视频编辑功能使用
     * 五官立体_眉毛
     */
    public static void reportVideoFiveEyesEyebrow() {
        // Eyebrow contour in video editing.
        report("视频编辑功能使用_五官立体_眉毛", "1.1");
    }
    /**
     * 评星弹窗_弹出
     */
    public static void reportRatingPopupShow() {
        // Rating popup shown at 1.0.
        EventReporter.report("评星弹窗_弹出", "1.0");
    }
    /**
     * advanced包_自动下载_首次进入开始下载_触发下载弹窗
     */
    public static void reportAdvancedAutoDownloadStartTrigger() {
        // Advanced pack auto download on first entry triggered the download popup.
        EventReporter.report("advanced包_自动下载_首次进入开始下载_触发下载弹窗", "1.0");
    }
    /**
     * 保存失败_内存不足_retry
     */
    public static void reportSaveFailMemoryRetry() {
        // Save failed for low memory, retry tapped.
        report("保存失败_内存不足_Retry", "2.1");
    }
    /**
     * 图片人脸识别优化
     * 进入应该要识别的弹窗
     */
    public static void reportImageFaceRecogOptimize() {
        // The popup where face recognition should run was entered.
        EventReporter.report("图片人脸识别优化_进入应该要识别的弹窗", "1.7");
    }
    /**
     * 缩头_shrink
     */
    public static void reportImageShrinkShrink() {
        // Shrink head shrink.
        report("图片编辑功能使用_缩头_Shrink", "1.0");
    }
    /**
     * 登录弹窗
     * 用户取消
     */
    public static void reportSummerLoginPopupCancel() {
        // User cancelled the summer login popup.
        EventReporter.report("夏日活动_登录弹窗_用户取消", "2.2.7");
    }
    /**
     * 拍摄流程_滤镜_主页面—进入拍摄页
     */
    public static void reportCaptureFilterHomeEnterCapturePage() {
        // Capture filter funnel entering the capture page.
        report("拍摄流程_滤镜_主页面_进入拍摄页", "1.5");
    }
    /**
     * 教程_编辑弹窗状态_点击_进入教程页
     */
    public static void reportTutorialEditPopupEnterTutorial() {
        // Tutorial edit popup led into the tutorial page.
        report("教程_编辑弹窗状态_点击_进入教程页", "1.4");
    }
    /**
     * 消除笔功能包
     * 下载弹窗
     * 点击下载
     */
    public static void reportEraserPackDownloadClick() {
        // Download tapped in the eraser pack dialog.
        report("消除笔功能包_下载弹窗_点击下载", "2.4");
    }
    /**
     * 编辑流程_滤镜_主页面—进入完成页_保存
     */
    public static void reportEditFilterHomeSave() {
        // Filter edit funnel done-page save.
        report("编辑流程_滤镜_主页面_进入完成页_保存", "1.5");
    }
    /**
     * 视频编辑功能使用
     * 五官立体_额头
     */
    public static void reportVideoFiveEyesForehead() {
        // Forehead contour in video editing.
        report("视频编辑功能使用_五官立体_额头", "1.1");
    }
    /**
     * 视频编辑功能使用
     * 五官立体_脸颊
     */
    public static void reportVideoFiveEyesCheek() {
        // Cheek contour in video editing.
        report("视频编辑功能使用_五官立体_脸颊", "1.1");
    }
    /**
     * 跳转至GP商店
     */
    public static void reportRatingPopupJumpGp() {
        // Rating popup sent the user to GP at 1.0.
        EventReporter.report("评星弹窗_跳转到GP", "1.0");
    }
    /**
     * Central sink for most methods here; event and version pass through unchanged, and the call
     * returns nothing either way.
     */
    public static void report(String event, String version){
        try {
            // Argument order is event first, version second, matching logEvent's parameters.
            AnalyticsHelper.logEvent(event,version);
        }catch (Exception e){
            // Only Exception is caught, so an Error still propagates; a caught failure is printed
            // and the event is dropped with no signal to the caller.
            e.printStackTrace();
        }
    }
    public static void reportSaveFailMemoryPopup() {
        // Save failed for low memory, popup shown.
        EventReporter.report("保存失败_内存不足_弹出", "2.1");
    }
    public static void reportImageEffect(String des, String resIds) {
        // Built like reportSelfieEffect but with the 图片特效_ prefix.
        reportStat("图片特效_" + AnalyticsHelper.formatParam(des) + "_" + AnalyticsHelper.formatParam(resIds), "1.4");
    }
    public static void reportImageShrinkSlide() {
        // Slide head shrink.
        report("图片编辑功能使用_缩头_Slide", "1.0");
    }
    public static void reportSummerLoginSettingsPopup() {
        // Summer login popup shown from the settings page; reportSummerLoginSettingsSuccessSync
        // extends it.
        report("夏日活动_登录弹窗_设置页弹出", "2.2.7");
    }
    public static void reportCaptureSwitchPresetClick() {
        // Preset switch button tapped in capture.
        report("拍摄流程_点击切换预设按钮", "1.5");
    }
    public static void reportNewDranetraInnerPopupShow() {
        // Purchase-page popup shown under 新_Propass at 1.8, beside its 自动弹出 and 点击 siblings.
        report("新_Propass活动_内购页_弹窗_弹出", "1.8");
    }
    public static void reportRewardAdClick() {
        // Generic rewarded-ad click; page-specific clicks append the page.
        report("激励广告_点击", "1.8.1");
    }
    public static void reportEditFilterHomeEnterEdit() {
        // Filter edit funnel entering the edit page.
        report("编辑流程_滤镜_主页面_进入编辑页", "1.5");
    }
    /**
     * 资源统计_becoco
     */
    public static void reportStat(String event, String version){
        // Same as calling the three-argument report with 资源统计_becoco as the category.
        try {
            // The fixed category comes first, then event and version.
            AnalyticsHelper.logCategoryEvent("资源统计_becoco",event,version);
        }catch (Exception e){
            // Same catch as report: printed, swallowed, and only for Exception.
            e.printStackTrace();
        }
    }
    public static void reportSaveFailUnknownRetry() {
        // Save failed for an unknown reason, retry tapped.
        EventReporter.report("保存失败_未知原因_Retry", "2.1");
    }
    /**
     * 图片编辑_滤镜编辑_单击done
     */
    public static void reportFilterEditDone0to30() {
        // Lowest intensity bucket of the filter-edit done tap; the others are 30_50, 50_70, 70_80,
        // 80_100 and 100.
        report("图片编辑_滤镜编辑_单击done_0_30", "1.7");
    }
    /**
     * 图片编辑功能使用_美妆_应用调参
     */
    public static void reportImageBeautyApplyParam() {
        // Makeup tuning applied in image editing.
        report("图片编辑功能使用_美妆_应用调参", "1.6");
    }
    /**
     * 设置页弹出
     * 成功同步
     */
    public static void reportSummerLoginSettingsSuccessSync() {
        // Settings-page summer popup with a successful sync.
        EventReporter.report("夏日活动_登录弹窗_设置页弹出_成功同步", "2.2.7");
    }
    /**
     * 拍摄流程_点击录像
     */
    public static void reportCaptureTapRecord() {
        // Record tapped in capture, the shorter name beside reportCaptureClickRecord.
        report("拍摄流程_点击录像", "1.0");
    }
    /**
     * 内购页
     * 弹窗点击
     */
    public static void reportNewDranetraInnerPopupClick() {
        // Purchase-page popup tapped under 新_Propass.
        report("新_Propass活动_内购页_弹窗_点击", "1.8");
    }
    /**
     * 激励广告
     * 点击_图片编辑页
     */
    public static void reportIncentiveAdImageEdit() {
        // Rewarded-ad click on the image edit page, beside the other 激励广告_点击_ page variants.
        report("激励广告_点击_图片编辑页", "1.8.1");
    }
    /**
     * 编辑流程_相册_主页面_展示
     */
    public static void reportEditAlbumHomeShow() {
        // Album edit funnel home shown, before its 点击 step.
        report("编辑流程_相册_主页面_展示", "1.0");
    }
    /**
     * 资源使用情况-AR贴纸使用
     */
    public static void reportArStickerApply(String param) {
        // param fills the AR sticker use slot at 1.9.
        report(String.format("资源使用情况_AR贴纸_使用_%s", param), "1.9");
    }
    /**
     *
     * 资源使用情况-AR贴纸图片导出次数
     *
     */
    public static void reportArStickerExport(String param) {
        // param fills the AR sticker export slot.
        report(String.format("资源使用情况_AR贴纸_导出_%s", param), "1.9");
    }

    /**
     * Hands the sink that every event goes to on to AnalyticsHelper; App calls this at start.
     */
    public static void init(AnalyticsSink sink) {
        // Only forwards the sink; what AnalyticsHelper does with it is outside this class.
        AnalyticsHelper.init(sink);
    }

    public static void logEvent(String event, String version) {
        // Alias of report with the same arguments and the same exception handling.
        report(event, version);
    }

    // The events below are named after the method that sends them, with its arguments appended.

    public static void adjustDefaultVideoSaved() {
        // Like the rest of this block, passes an empty string as the version.
        report("adjustDefaultVideoSaved", "");
    }

    public static void adjustMenuVideoSaved() {
        report("adjustMenuVideoSaved", "");
    }

    public static void adjustRecordApplied() {
        report("adjustRecordApplied", "");
    }

    public static void adjustRecordSaved() {
        report("adjustRecordSaved", "");
    }

    public static void adjustVideoSaved() {
        report("adjustVideoSaved", "");
    }

    public static void advanceDialogPrompted() {
        // Prompted and Shown are distinct names, so each counts separately.
        report("advanceDialogPrompted", "");
    }

    public static void advanceDialogShown() {
        report("advanceDialogShown", "");
    }

    public static void advanceDownloadClicked() {
        report("advanceDownloadClicked", "");
    }

    public static void bannerClick(String name) {
        // name is appended after an underscore, so "x" gives "bannerClick_x" and null gives
        // "bannerClick_null".
        report("bannerClick_" + name, "");
    }

    public static void beautyVideoSaved() {
        report("beautyVideoSaved", "");
    }

    public static void bodyAutoSave() {
        // Aggregate auto save; bodyAutoSaveItem reports the per-item event.
        report("bodyAutoSave", "");
    }

    public static void bodyAutoSaveItem(String name) {
        // name is appended, e.g. "a" gives "bodyAutoSaveItem_a".
        report("bodyAutoSaveItem_" + name, "");
    }

    public static void bodyDialogShown() {
        report("bodyDialogShown", "");
    }

    public static void bodyDownloadClicked() {
        report("bodyDownloadClicked", "");
    }

    public static void bodyEnter() {
        report("bodyEnter", "");
    }

    public static void bodyManualSave() {
        // Aggregate manual save; bodyManualSaveItem reports per item.
        report("bodyManualSave", "");
    }

    public static void bodyManualSaveItem(String name) {
        // name is appended after bodyManualSaveItem_.
        report("bodyManualSaveItem_" + name, "");
    }

    public static void campaignDraneTraClick() {
        // Uses the method name as the event string, as spelled.
        report("campaignDraneTraClick", "");
    }

    public static void campaignDraneTraShow() {
        report("campaignDraneTraShow", "");
    }

    public static void colorToneUsed() {
        report("colorToneUsed", "");
    }

    public static void compareImageSave() {
        report("compareImageSave", "");
    }

    public static void compareImageShare(String name) {
        // name is appended to the image share event.
        report("compareImageShare_" + name, "");
    }

    public static void comparePageEnter() {
        report("comparePageEnter", "");
    }

    public static void compareVideoSave() {
        report("compareVideoSave", "");
    }

    public static void compareVideoShare(String name) {
        // name is appended to the video share event.
        report("compareVideoShare_" + name, "");
    }

    public static void detailToneUsed() {
        report("detailToneUsed", "");
    }

    public static void draneTraClick() {
        report("draneTraClick", "");
    }

    public static void draneTraEnterFromType18() {
        // One of three type variants (18, 19, 20), each a separate literal.
        report("draneTraEnterFromType18", "");
    }

    public static void draneTraEnterFromType19() {
        report("draneTraEnterFromType19", "");
    }

    public static void draneTraEnterFromType20() {
        report("draneTraEnterFromType20", "");
    }

    public static void draneTraGetProClick() {
        report("draneTraGetProClick", "");
    }

    public static void draneTraGoogleLoginCancel() {
        // Login cancel in this campaign family; the success variant follows.
        report("draneTraGoogleLoginCancel", "");
    }

    public static void draneTraGoogleLoginSuccess() {
        report("draneTraGoogleLoginSuccess", "");
    }

    public static void draneTraLoginDialogConfirm() {
        report("draneTraLoginDialogConfirm", "");
    }

    public static void draneTraLoginDialogShow() {
        // Show and Shown are separate methods with separate names.
        report("draneTraLoginDialogShow", "");
    }

    public static void draneTraLoginDialogShown() {
        // Distinct from draneTraLoginDialogShow by its final letter.
        report("draneTraLoginDialogShown", "");
    }

    public static void draneTraLoginSucceeded() {
        report("draneTraLoginSucceeded", "");
    }

    public static void draneTraPageEnter() {
        report("draneTraPageEnter", "");
    }

    public static void draneTraProUserShow() {
        report("draneTraProUserShow", "");
    }

    public static void draneTraRestoreDialogShown() {
        // Restore dialog shown; failed and succeeded are the outcomes.
        report("draneTraRestoreDialogShown", "");
    }

    public static void draneTraRestoreFailed() {
        report("draneTraRestoreFailed", "");
    }

    public static void draneTraRestoreSucceeded() {
        report("draneTraRestoreSucceeded", "");
    }

    public static void draneTraServerRecordFail() {
        report("draneTraServerRecordFail", "");
    }

    public static void draneTraServerRecordSuccess() {
        report("draneTraServerRecordSuccess", "");
    }

    public static void draneTraShareByPro() {
        // Pro and Vip share variants are separate events.
        report("draneTraShareByPro", "");
    }

    public static void draneTraShareByVip() {
        report("draneTraShareByVip", "");
    }

    public static void draneTraShareClick() {
        report("draneTraShareClick", "");
    }

    public static void draneTraShow() {
        report("draneTraShow", "");
    }

    public static void draneTraUnlockSuccess() {
        report("draneTraUnlockSuccess", "");
    }

    public static void draneTraVipUserShow() {
        report("draneTraVipUserShow", "");
    }

    public static void enterFromType17() {
        // Differs from reportEnterFromType17, which sends its own method name as the event.
        report("enterFromType17", "");
    }

    public static void faceDone() {
        report("faceDone", "");
    }

    public static void faceMagicEnter() {
        report("faceMagicEnter", "");
    }

    public static void faceMenuDone(String name) {
        // name is appended after faceMenuDone_.
        report("faceMenuDone_" + name, "");
    }

    public static void faceOneKeyClick() {
        report("faceOneKeyClick", "");
    }

    public static void faceOneKeyDone() {
        report("faceOneKeyDone", "");
    }

    public static void faceSubMenuDone(String name, String item) {
        // Both segments are appended with underscores, so ("a", "b") gives "faceSubMenuDone_a_b".
        report("faceSubMenuDone_" + name + "_" + item, "");
    }

    public static void featureSaved(String name) {
        // name is appended after featureSaved_.
        report("featureSaved_" + name, "");
    }

    public static void featureVideoSaved(String name) {
        // name is appended after featureVideoSaved_.
        report("featureVideoSaved_" + name, "");
    }

    public static void filterVideoSaved() {
        report("filterVideoSaved", "");
    }

    public static void freeStretchUsed() {
        report("freeStretchUsed", "");
    }

    public static void homeAiFilterClick() {
        report("homeAiFilterClick", "");
    }

    public static void homeAlbumClick() {
        report("homeAlbumClick", "");
    }

    public static void homeBeautyClick() {
        report("homeBeautyClick", "");
    }

    public static void homeCacheClick() {
        report("homeCacheClick", "");
    }

    public static void homeCameraClick() {
        report("homeCameraClick", "");
    }

    public static void homeEnter() {
        // homeEnter and homeShow are separate events.
        report("homeEnter", "");
    }

    public static void homeFaceClick() {
        report("homeFaceClick", "");
    }

    public static void homePortraitClick() {
        report("homePortraitClick", "");
    }

    public static void homeShow() {
        report("homeShow", "");
    }

    public static void imageSaveFailed() {
        // Image save failure group: failed, retry, no space and no-space retry are four separate
        // names.
        report("imageSaveFailed", "");
    }

    public static void imageSaveFailedRetry() {
        report("imageSaveFailedRetry", "");
    }

    public static void imageSaveNoSpace() {
        report("imageSaveNoSpace", "");
    }

    public static void imageSaveNoSpaceRetry() {
        report("imageSaveNoSpaceRetry", "");
    }

    public static void lightToneUsed() {
        report("lightToneUsed", "");
    }

    public static void logAdShown() {
        report("logAdShown", "");
    }

    public static void logAlbumClickFromAlbum() {
        // Album click split by origin: FromAlbum and FromCamera.
        report("logAlbumClickFromAlbum", "");
    }

    public static void logAlbumClickFromCamera() {
        report("logAlbumClickFromCamera", "");
    }

    public static void logAlbumOpen() {
        report("logAlbumOpen", "");
    }

    public static void logAlbumEntry() {
        report("logAlbumEntry", "");
    }

    public static void logAlbumResume() {
        report("logAlbumResume", "");
    }

    public static void logBodyDisable() {
        report("logBodyDisable", "");
    }

    public static void logBodyEnable() {
        report("logBodyEnable", "");
    }

    public static void logBodyMulti() {
        // logBodyMulti is separate from the numbered logBodyMulti1 to logBodyMulti4.
        report("logBodyMulti", "");
    }

    public static void logBodyMulti1() {
        report("logBodyMulti1", "");
    }

    public static void logBodyMulti2() {
        report("logBodyMulti2", "");
    }

    public static void logBodyMulti3() {
        report("logBodyMulti3", "");
    }

    public static void logBodyMulti4() {
        report("logBodyMulti4", "");
    }

    public static void logBodyNone() {
        report("logBodyNone", "");
    }

    public static void logBodySingle() {
        report("logBodySingle", "");
    }

    public static void logCameraEntry() {
        report("logCameraEntry", "");
    }

    public static void logCaptureDirectionOne() {
        // Capture settings are split into direction, facing, quality and ratio, each with value
        // variants.
        report("logCaptureDirectionOne", "");
    }

    public static void logCaptureDirectionZero() {
        report("logCaptureDirectionZero", "");
    }

    public static void logCaptureFacingOne() {
        report("logCaptureFacingOne", "");
    }

    public static void logCaptureFacingZero() {
        report("logCaptureFacingZero", "");
    }

    public static void logCaptureQualityOne() {
        report("logCaptureQualityOne", "");
    }

    public static void logCaptureQualityZero() {
        report("logCaptureQualityZero", "");
    }

    public static void logCaptureRatioOne() {
        report("logCaptureRatioOne", "");
    }

    public static void logCaptureRatioThree() {
        report("logCaptureRatioThree", "");
    }

    public static void logCaptureRatioTwo() {
        report("logCaptureRatioTwo", "");
    }

    public static void logCaptureRatioZero() {
        // Ratio variants Zero to Three are separate events.
        report("logCaptureRatioZero", "");
    }

    public static void logCurveToneSaved() {
        report("logCurveToneSaved", "");
    }

    public static void logDeviceLevel0RamAtLeast8() {
        // Device level grid: levels 0 to 4 and Minus1, each crossed with RamUnder4, RamUnder6,
        // RamUnder8 and RamAtLeast8.
        report("logDeviceLevel0RamAtLeast8", "");
    }

    public static void logDeviceLevel0RamUnder4() {
        report("logDeviceLevel0RamUnder4", "");
    }

    public static void logDeviceLevel0RamUnder6() {
        report("logDeviceLevel0RamUnder6", "");
    }

    public static void logDeviceLevel0RamUnder8() {
        report("logDeviceLevel0RamUnder8", "");
    }

    public static void logDeviceLevel1RamAtLeast8() {
        report("logDeviceLevel1RamAtLeast8", "");
    }

    public static void logDeviceLevel1RamUnder4() {
        report("logDeviceLevel1RamUnder4", "");
    }

    public static void logDeviceLevel1RamUnder6() {
        report("logDeviceLevel1RamUnder6", "");
    }

    public static void logDeviceLevel1RamUnder8() {
        report("logDeviceLevel1RamUnder8", "");
    }

    public static void logDeviceLevel2RamAtLeast8() {
        report("logDeviceLevel2RamAtLeast8", "");
    }

    public static void logDeviceLevel2RamUnder4() {
        report("logDeviceLevel2RamUnder4", "");
    }

    public static void logDeviceLevel2RamUnder6() {
        report("logDeviceLevel2RamUnder6", "");
    }

    public static void logDeviceLevel2RamUnder8() {
        report("logDeviceLevel2RamUnder8", "");
    }

    public static void logDeviceLevel3RamAtLeast8() {
        report("logDeviceLevel3RamAtLeast8", "");
    }

    public static void logDeviceLevel3RamUnder4() {
        report("logDeviceLevel3RamUnder4", "");
    }

    public static void logDeviceLevel3RamUnder6() {
        report("logDeviceLevel3RamUnder6", "");
    }

    public static void logDeviceLevel3RamUnder8() {
        report("logDeviceLevel3RamUnder8", "");
    }

    public static void logDeviceLevel4RamAtLeast8() {
        report("logDeviceLevel4RamAtLeast8", "");
    }

    public static void logDeviceLevel4RamUnder4() {
        report("logDeviceLevel4RamUnder4", "");
    }

    public static void logDeviceLevel4RamUnder6() {
        report("logDeviceLevel4RamUnder6", "");
    }

    public static void logDeviceLevel4RamUnder8() {
        report("logDeviceLevel4RamUnder8", "");
    }

    public static void logDeviceLevelMinus1RamAtLeast8() {
        // Minus1 row of the device level grid.
        report("logDeviceLevelMinus1RamAtLeast8", "");
    }

    public static void logDeviceLevelMinus1RamUnder4() {
        report("logDeviceLevelMinus1RamUnder4", "");
    }

    public static void logDeviceLevelMinus1RamUnder6() {
        report("logDeviceLevelMinus1RamUnder6", "");
    }

    public static void logDeviceLevelMinus1RamUnder8() {
        report("logDeviceLevelMinus1RamUnder8", "");
    }

    public static void logDraneTraUserState() {
        report("logDraneTraUserState", "");
    }

    public static void logFaceDisable() {
        report("logFaceDisable", "");
    }

    public static void logFaceEnable() {
        report("logFaceEnable", "");
    }

    public static void logFaceMulti() {
        report("logFaceMulti", "");
    }

    public static void logFaceMulti1() {
        // Numbered multi-face variants mirror the body ones.
        report("logFaceMulti1", "");
    }

    public static void logFaceMulti2() {
        report("logFaceMulti2", "");
    }

    public static void logFaceMulti3() {
        report("logFaceMulti3", "");
    }

    public static void logFaceMulti4() {
        report("logFaceMulti4", "");
    }

    public static void logFaceNone() {
        report("logFaceNone", "");
    }

    public static void logFaceSingle() {
        report("logFaceSingle", "");
    }

    public static void logFeatureName(String name) {
        // name is appended after logFeatureName_.
        report("logFeatureName_" + name, "");
    }

    public static void logFeatureType10() {
        report("logFeatureType10", "");
    }

    public static void logFilterDisable() {
        report("logFilterDisable", "");
    }

    public static void logFilterEnable() {
        report("logFilterEnable", "");
    }

    public static void logFlagA() {
        // FlagA and FlagB are separate events.
        report("logFlagA", "");
    }

    public static void logFlagB() {
        report("logFlagB", "");
    }

    public static void logFreeUserState() {
        report("logFreeUserState", "");
    }

    public static void logGrainSaved() {
        report("logGrainSaved", "");
    }

    public static void logImageAlbumClick() {
        report("logImageAlbumClick", "");
    }

    public static void logImageSaveAgain() {
        report("logImageSaveAgain", "");
    }

    public static void logImageShare(String name) {
        // name is appended after logImageShare_.
        report("logImageShare_" + name, "");
    }

    public static void logPhotoModeCapture() {
        report("logPhotoModeCapture", "");
    }

    public static void logPresetChange() {
        report("logPresetChange", "");
    }

    public static void logRateDialogShow() {
        report("logRateDialogShow", "");
    }

    public static void logRateJump() {
        report("logRateJump", "");
    }

    public static void logRateRewardSuccess() {
        report("logRateRewardSuccess", "");
    }

    public static void logRenderHighA() {
        // Render grid: High, Mid and Low, each with A and B.
        report("logRenderHighA", "");
    }

    public static void logRenderHighB() {
        report("logRenderHighB", "");
    }

    public static void logRenderLowA() {
        report("logRenderLowA", "");
    }

    public static void logRenderLowB() {
        report("logRenderLowB", "");
    }

    public static void logRenderMidA() {
        report("logRenderMidA", "");
    }

    public static void logRenderMidB() {
        report("logRenderMidB", "");
    }

    public static void logSaveAgainFromAlbum() {
        report("logSaveAgainFromAlbum", "");
    }

    public static void logSaveAgainFromCamera() {
        report("logSaveAgainFromCamera", "");
    }

    public static void logSaveDoneBeauty() {
        report("logSaveDoneBeauty", "");
    }

    public static void logSaveDoneFeature(String name) {
        // name is appended after logSaveDoneFeature_.
        report("logSaveDoneFeature_" + name, "");
    }

    public static void logSaveDoneFromAlbum() {
        report("logSaveDoneFromAlbum", "");
    }

    public static void logSaveDoneFromCamera() {
        report("logSaveDoneFromCamera", "");
    }

    public static void logSaveDoneMusic() {
        report("logSaveDoneMusic", "");
    }

    public static void logSaveDoneOneKey() {
        report("logSaveDoneOneKey", "");
    }

    public static void logSaveDoneRecommend() {
        report("logSaveDoneRecommend", "");
    }

    public static void logSaveDoneSexy() {
        report("logSaveDoneSexy", "");
    }

    public static void logSaveDoneSticker() {
        report("logSaveDoneSticker", "");
    }

    public static void logSaveDoneSweety() {
        report("logSaveDoneSweety", "");
    }

    public static void logSaveDoneTemplate() {
        report("logSaveDoneTemplate", "");
    }

    public static void logSaveFailed() {
        report("logSaveFailed", "");
    }

    public static void logSaveNoStorage() {
        report("logSaveNoStorage", "");
    }

    public static void logSavePageShowBeauty() {
        report("logSavePageShowBeauty", "");
    }

    public static void logSavePageShowFeature(String name) {
        // name is appended after logSavePageShowFeature_.
        report("logSavePageShowFeature_" + name, "");
    }

    public static void logSavePageShowFromAlbum() {
        report("logSavePageShowFromAlbum", "");
    }

    public static void logSavePageShowFromCamera() {
        report("logSavePageShowFromCamera", "");
    }

    public static void logSavePageShowMusic() {
        report("logSavePageShowMusic", "");
    }

    public static void logSavePageShowOneKey() {
        report("logSavePageShowOneKey", "");
    }

    public static void logSavePageShowRecommend() {
        report("logSavePageShowRecommend", "");
    }

    public static void logSavePageShowSexy() {
        report("logSavePageShowSexy", "");
    }

    public static void logSavePageShowSticker() {
        report("logSavePageShowSticker", "");
    }

    public static void logSavePageShowSweety() {
        report("logSavePageShowSweety", "");
    }

    public static void logSavePageShowTemplate() {
        report("logSavePageShowTemplate", "");
    }

    public static void logSaveRetryFailed() {
        // Retry outcomes: failed and no storage.
        report("logSaveRetryFailed", "");
    }

    public static void logSaveRetryNoStorage() {
        report("logSaveRetryNoStorage", "");
    }

    public static void logScreenAdChance() {
        report("logScreenAdChance", "");
    }

    public static void logScreenAdShow() {
        report("logScreenAdShow", "");
    }

    public static void logShortcutDialogShow() {
        // Shortcut dialog shown; logShortcutDialogYes is the confirm.
        report("logShortcutDialogShow", "");
    }

    public static void logShortcutDialogYes() {
        report("logShortcutDialogYes", "");
    }

    public static void logSplitToneUsed() {
        report("logSplitToneUsed", "");
    }

    public static void logStyleDisable() {
        report("logStyleDisable", "");
    }

    public static void logStyleEnable() {
        report("logStyleEnable", "");
    }

    public static void logSummerSaleDialogShow() {
        report("logSummerSaleDialogShow", "");
    }

    public static void logTierOne() {
        // Tier One, Two and Other are separate events.
        report("logTierOne", "");
    }

    public static void logTierOther() {
        report("logTierOther", "");
    }

    public static void logTierTwo() {
        report("logTierTwo", "");
    }

    public static void logTutorialDownload() {
        report("logTutorialDownload", "");
    }

    public static void logVideoAlbumClick() {
        report("logVideoAlbumClick", "");
    }

    public static void logVideoEditEnter() {
        report("logVideoEditEnter", "");
    }

    public static void logVideoEditEnterFromIntent() {
        report("logVideoEditEnterFromIntent", "");
    }

    public static void logVideoEditSave() {
        report("logVideoEditSave", "");
    }

    public static void logVideoEditSaveFromIntent() {
        report("logVideoEditSaveFromIntent", "");
    }

    public static void logVideoModeCapture() {
        report("logVideoModeCapture", "");
    }

    public static void logVideoSaveAgain() {
        report("logVideoSaveAgain", "");
    }

    public static void logVideoShare(String name) {
        // name is appended after logVideoShare_.
        report("logVideoShare_" + name, "");
    }

    public static void loginDialogShow() {
        report("loginDialogShow", "");
    }

    public static void loginFallbackUnlock() {
        report("loginFallbackUnlock", "");
    }

    public static void loginSuccess() {
        report("loginSuccess", "");
    }

    public static void magicAdjust() {
        report("magicAdjust", "");
    }

    public static void magicAdjustBeautify() {
        report("magicAdjustBeautify", "");
    }

    public static void magicAdjustFilter() {
        report("magicAdjustFilter", "");
    }

    public static void magicAdjustMakeup() {
        report("magicAdjustMakeup", "");
    }

    public static void magicAdjustRetouch() {
        report("magicAdjustRetouch", "");
    }

    public static void magicCloseAppliedType0() {
        // Magic events come in type 0/1 and type A/B sets with separate names.
        report("magicCloseAppliedType0", "");
    }

    public static void magicCloseAppliedType1() {
        report("magicCloseAppliedType1", "");
    }

    public static void magicCloseType0() {
        report("magicCloseType0", "");
    }

    public static void magicCloseType1() {
        report("magicCloseType1", "");
    }

    public static void magicEnterType0() {
        report("magicEnterType0", "");
    }

    public static void magicEnterType1() {
        report("magicEnterType1", "");
    }

    public static void magicEnterTypeA() {
        // A/B enter variants, separate from the 0/1 ones.
        report("magicEnterTypeA", "");
    }

    public static void magicEnterTypeB() {
        report("magicEnterTypeB", "");
    }

    public static void magicExitTypeA() {
        report("magicExitTypeA", "");
    }

    public static void magicExitTypeB() {
        report("magicExitTypeB", "");
    }

    public static void magicExitUsedTypeA() {
        report("magicExitUsedTypeA", "");
    }

    public static void magicExitUsedTypeB() {
        report("magicExitUsedTypeB", "");
    }

    public static void magicSaveAdjusted() {
        report("magicSaveAdjusted", "");
    }

    public static void magicSaveItem(String name) {
        // name is appended after magicSaveItem_.
        report("magicSaveItem_" + name, "");
    }

    public static void magicSaveType0() {
        report("magicSaveType0", "");
    }

    public static void magicSaveType1() {
        report("magicSaveType1", "");
    }

    public static void magicSaveTypeA() {
        report("magicSaveTypeA", "");
    }

    public static void magicSaveTypeB() {
        report("magicSaveTypeB", "");
    }

    public static void magicSaveUsed() {
        report("magicSaveUsed", "");
    }

    public static void magicSaveUsedType0() {
        report("magicSaveUsedType0", "");
    }

    public static void magicSaveUsedType1() {
        report("magicSaveUsedType1", "");
    }

    public static void magicSaveUsedTypeA() {
        report("magicSaveUsedTypeA", "");
    }

    public static void magicSaveUsedTypeB() {
        report("magicSaveUsedTypeB", "");
    }

    public static void makeupVideoSaved() {
        report("makeupVideoSaved", "");
    }

    public static void onStickerAbsSaved() {
        // Body sticker saves split by part: abs, clavicle, cleavage, pectorals.
        report("onStickerAbsSaved", "");
    }

    public static void onStickerClavicleSaved() {
        report("onStickerClavicleSaved", "");
    }

    public static void onStickerCleavageSaved() {
        report("onStickerCleavageSaved", "");
    }

    public static void onStickerPectoralsSaved() {
        report("onStickerPectoralsSaved", "");
    }

    public static void otherIntentVideoSaved() {
        report("otherIntentVideoSaved", "");
    }

    public static void ramadanEnterFromType18() {
        // Campaign family with the same step names as the draneTra set.
        report("ramadanEnterFromType18", "");
    }

    public static void ramadanEnterFromType19() {
        report("ramadanEnterFromType19", "");
    }

    public static void ramadanEnterFromType20() {
        report("ramadanEnterFromType20", "");
    }

    public static void ramadanGetProClick() {
        report("ramadanGetProClick", "");
    }

    public static void ramadanGoogleLoginCancel() {
        report("ramadanGoogleLoginCancel", "");
    }

    public static void ramadanGoogleLoginSuccess() {
        report("ramadanGoogleLoginSuccess", "");
    }

    public static void ramadanLoginDialogConfirm() {
        report("ramadanLoginDialogConfirm", "");
    }

    public static void ramadanLoginDialogShow() {
        report("ramadanLoginDialogShow", "");
    }

    public static void ramadanPageEnter() {
        report("ramadanPageEnter", "");
    }

    public static void ramadanPresetGrant() {
        report("ramadanPresetGrant", "");
    }

    public static void ramadanServerRecordFail() {
        report("ramadanServerRecordFail", "");
    }

    public static void ramadanServerRecordSuccess() {
        report("ramadanServerRecordSuccess", "");
    }

    public static void ramadanSuccessItemClick() {
        report("ramadanSuccessItemClick", "");
    }

    public static void ramadanUnlockSuccess() {
        report("ramadanUnlockSuccess", "");
    }

    public static void reportAdjustPointDone() {
        report("reportAdjustPointDone", "");
    }

    public static void reportAdjustPointEnter() {
        report("reportAdjustPointEnter", "");
    }

    public static void reportAlbumEnter() {
        report("reportAlbumEnter", "");
    }

    public static void reportAlbumSave() {
        report("reportAlbumSave", "");
    }

    public static void reportAlbumSaveFrom5() {
        // From5 and From7 are separate literals.
        report("reportAlbumSaveFrom5", "");
    }

    public static void reportAlbumSaveFrom7() {
        report("reportAlbumSaveFrom7", "");
    }

    public static void reportAlbumShare() {
        report("reportAlbumShare", "");
    }

    public static void reportArStickerClick(String name) {
        // name is appended after reportArStickerClick_.
        report("reportArStickerClick_" + name, "");
    }

    public static void reportArStickerDone(String name) {
        // name is appended after reportArStickerDone_.
        report("reportArStickerDone_" + name, "");
    }

    public static void reportArStickerSaved() {
        report("reportArStickerSaved", "");
    }

    public static void reportAutoEvenSave() {
        report("reportAutoEvenSave", "");
    }

    public static void reportAutoShrinkSaved() {
        report("reportAutoShrinkSaved", "");
    }

    public static void reportAutoSmoothSave() {
        report("reportAutoSmoothSave", "");
    }

    public static void reportBeautifyAdjust() {
        report("reportBeautifyAdjust", "");
    }

    public static void reportBeautyItemSaved(String name) {
        // name is appended after reportBeautyItemSaved_.
        report("reportBeautyItemSaved_" + name, "");
    }

    public static void reportBeautySaved() {
        report("reportBeautySaved", "");
    }

    public static void reportBeautyUsed() {
        report("reportBeautyUsed", "");
    }

    public static void reportBillingOpen() {
        report("reportBillingOpen", "");
    }

    public static void reportBillingShow() {
        report("reportBillingShow", "");
    }

    public static void reportBlurUse() {
        report("reportBlurUse", "");
    }

    public static void reportBodyAutoItem(String name) {
        // name is appended after reportBodyAutoItem_.
        report("reportBodyAutoItem_" + name, "");
    }

    public static void reportBodyAutoUsed() {
        report("reportBodyAutoUsed", "");
    }

    public static void reportBodyDetectStart() {
        report("reportBodyDetectStart", "");
    }

    public static void reportBodyMagicEnter() {
        report("reportBodyMagicEnter", "");
    }

    public static void reportBodyMagicItemSave(String name) {
        // name is appended after reportBodyMagicItemSave_.
        report("reportBodyMagicItemSave_" + name, "");
    }

    public static void reportBodyMagicSave() {
        report("reportBodyMagicSave", "");
    }

    public static void reportBodyManualItem(String name) {
        // name is appended after reportBodyManualItem_.
        report("reportBodyManualItem_" + name, "");
    }

    public static void reportBodyManualUsed() {
        report("reportBodyManualUsed", "");
    }

    public static void reportBrowAdjust() {
        report("reportBrowAdjust", "");
    }

    public static void reportBrowUse() {
        report("reportBrowUse", "");
    }

    public static void reportCacheClean() {
        report("reportCacheClean", "");
    }

    public static void reportCacheCleared() {
        report("reportCacheCleared", "");
    }

    public static void reportCacheManage() {
        report("reportCacheManage", "");
    }

    public static void reportCameraShortcutLaunch() {
        report("reportCameraShortcutLaunch", "");
    }

    public static void reportCancelEarly() {
        // Cancel split into Early, Mid and Late.
        report("reportCancelEarly", "");
    }

    public static void reportCancelLate() {
        report("reportCancelLate", "");
    }

    public static void reportCancelMid() {
        report("reportCancelMid", "");
    }

    public static void reportCartoonFilterUse2() {
        // No parameter, unlike reportCartoonFilterUse(String), which builds a Chinese name with
        // the filter appended.
        report("reportCartoonFilterUse2", "");
    }

    public static void reportCheekAdjust() {
        report("reportCheekAdjust", "");
    }

    public static void reportCheekUse() {
        report("reportCheekUse", "");
    }

    public static void reportCountryMatched() {
        report("reportCountryMatched", "");
    }

    public static void reportCountryUnmatched() {
        report("reportCountryUnmatched", "");
    }

    public static void reportCropUsage() {
        report("reportCropUsage", "");
    }

    public static void reportCurveUsed() {
        report("reportCurveUsed", "");
    }

    public static void reportDeleteBody() {
        report("reportDeleteBody", "");
    }

    public static void reportDeleteTutorial() {
        report("reportDeleteTutorial", "");
    }

    public static void reportDetailShow() {
        report("reportDetailShow", "");
    }

    public static void reportDownloadAll() {
        report("reportDownloadAll", "");
    }

    public static void reportDownloadClick() {
        report("reportDownloadClick", "");
    }

    public static void reportEditEnter() {
        report("reportEditEnter", "");
    }

    public static void reportEditEntry() {
        report("reportEditEntry", "");
    }

    public static void reportEditSave() {
        report("reportEditSave", "");
    }

    public static void reportEditSaveFrom4() {
        report("reportEditSaveFrom4", "");
    }

    public static void reportEditSaveFrom6() {
        report("reportEditSaveFrom6", "");
    }

    public static void reportEditShare() {
        report("reportEditShare", "");
    }

    public static void reportEffectDone(String name) {
        // name is appended after reportEffectDone_.
        report("reportEffectDone_" + name, "");
    }

    public static void reportEffectDoneCategory(String name) {
        report("reportEffectDoneCategory_" + name, "");
    }

    public static void reportEffectGroupClick(String name) {
        report("reportEffectGroupClick_" + name, "");
    }

    public static void reportEffectGroupSave(String name) {
        report("reportEffectGroupSave_" + name, "");
    }

    public static void reportEffectGroupSelect(String name) {
        report("reportEffectGroupSelect_" + name, "");
    }

    public static void reportEffectGroupShow(String name) {
        report("reportEffectGroupShow_" + name, "");
    }

    public static void reportEffectSave(String name) {
        report("reportEffectSave_" + name, "");
    }

    public static void reportEffectSaveCategory(String name) {
        report("reportEffectSaveCategory_" + name, "");
    }

    public static void reportEffectSaveDetail(String name, String item) {
        // name and item are appended in order, e.g. ("a", "b") gives "reportEffectSaveDetail_a_b".
        report("reportEffectSaveDetail_" + name + "_" + item, "");
    }

    public static void reportEffectSaved() {
        report("reportEffectSaved", "");
    }

    public static void reportEffectSelected() {
        report("reportEffectSelected", "");
    }

    public static void reportEffectUsedOnExport() {
        report("reportEffectUsedOnExport", "");
    }

    public static void reportEnhanceUsed() {
        report("reportEnhanceUsed", "");
    }

    public static void reportEnterFromType16() {
        // reportEnterFromType16 to 20 each send their own literal.
        report("reportEnterFromType16", "");
    }

    public static void reportEnterFromType17() {
        report("reportEnterFromType17", "");
    }

    public static void reportEnterFromType18() {
        report("reportEnterFromType18", "");
    }

    public static void reportEnterFromType19() {
        report("reportEnterFromType19", "");
    }

    public static void reportEnterFromType20() {
        report("reportEnterFromType20", "");
    }

    public static void reportFaceDetectStart() {
        report("reportFaceDetectStart", "");
    }

    public static void reportFaceEdited() {
        report("reportFaceEdited", "");
    }

    public static void reportFaceIdentifyShow() {
        report("reportFaceIdentifyShow", "");
    }

    public static void reportFaceMenuUsed() {
        report("reportFaceMenuUsed", "");
    }

    public static void reportFacePanelOpen() {
        report("reportFacePanelOpen", "");
    }

    public static void reportFailEarly() {
        // Fail split into Early, Mid and Late, like the cancel set.
        report("reportFailEarly", "");
    }

    public static void reportFailLate() {
        report("reportFailLate", "");
    }

    public static void reportFailMid() {
        report("reportFailMid", "");
    }

    public static void reportFeatureEnter(String name) {
        // name is appended after reportFeatureEnter_.
        report("reportFeatureEnter_" + name, "");
    }

    public static void reportFeatureName(String name) {
        report("reportFeatureName_" + name, "");
    }

    public static void reportFeatureSave(String name) {
        report("reportFeatureSave_" + name, "");
    }

    public static void reportFeatureSaved(String name) {
        report("reportFeatureSaved_" + name, "");
    }

    public static void reportFigureShow() {
        report("reportFigureShow", "");
    }

    public static void reportFilterDownloadAll() {
        report("reportFilterDownloadAll", "");
    }

    public static void reportFilterEnter() {
        report("reportFilterEnter", "");
    }

    public static void reportFilterPanelEnter() {
        report("reportFilterPanelEnter", "");
    }

    public static void reportFilterSave(String name) {
        // name is appended after reportFilterSave_.
        report("reportFilterSave_" + name, "");
    }

    public static void reportFilterSaveCategory(String name) {
        report("reportFilterSaveCategory_" + name, "");
    }

    public static void reportFilterSaved() {
        report("reportFilterSaved", "");
    }

    public static void reportFilterSavedVideo() {
        report("reportFilterSavedVideo", "");
    }

    public static void reportFilterSelectEnd() {
        report("reportFilterSelectEnd", "");
    }

    public static void reportFilterSelectStart() {
        report("reportFilterSelectStart", "");
    }

    public static void reportFilterShow() {
        report("reportFilterShow", "");
    }

    public static void reportFilterStatsStart() {
        report("reportFilterStatsStart", "");
    }

    public static void reportFilterUsed() {
        report("reportFilterUsed", "");
    }

    public static void reportFirstEnter() {
        report("reportFirstEnter", "");
    }

    public static void reportFirstResult() {
        report("reportFirstResult", "");
    }

    public static void reportFirstSessionEnter() {
        report("reportFirstSessionEnter", "");
    }

    public static void reportFirstSessionSave() {
        report("reportFirstSessionSave", "");
    }

    public static void reportFiveBodies() {
        report("reportFiveBodies", "");
    }

    public static void reportFiveFaces() {
        report("reportFiveFaces", "");
    }

    public static void reportForeheadAdjust() {
        report("reportForeheadAdjust", "");
    }

    public static void reportForeheadUse() {
        report("reportForeheadUse", "");
    }

    public static void reportFourBodies() {
        report("reportFourBodies", "");
    }

    public static void reportFourFaces() {
        report("reportFourFaces", "");
    }

    public static void reportFreeStretchEnter() {
        report("reportFreeStretchEnter", "");
    }

    public static void reportFreeStretchSave() {
        report("reportFreeStretchSave", "");
    }

    public static void reportGrainSave() {
        report("reportGrainSave", "");
    }

    public static void reportHairDyeUsed() {
        report("reportHairDyeUsed", "");
    }

    public static void reportHairSmoothUsed() {
        report("reportHairSmoothUsed", "");
    }

    public static void reportHairUsed() {
        report("reportHairUsed", "");
    }

    public static void reportHslEffect() {
        report("reportHslEffect", "");
    }

    public static void reportHslSave() {
        report("reportHslSave", "");
    }

    public static void reportImageOptionG() {
        report("reportImageOptionG", "");
    }

    public static void reportImageOptionH() {
        report("reportImageOptionH", "");
    }

    public static void reportImageOptionI() {
        report("reportImageOptionI", "");
    }

    public static void reportImageProPresetSave() {
        report("reportImageProPresetSave", "");
    }

    public static void reportImageStandardPreset() {
        report("reportImageStandardPreset", "");
    }

    public static void reportImageStandardPresetExtra() {
        report("reportImageStandardPresetExtra", "");
    }

    public static void reportIntensity100() {
        // Intensity events: 100, 80 and the Above thresholds are separate names.
        report("reportIntensity100", "");
    }

    public static void reportIntensity80() {
        report("reportIntensity80", "");
    }

    public static void reportIntensityAbove0() {
        report("reportIntensityAbove0", "");
    }

    public static void reportIntensityAbove30() {
        report("reportIntensityAbove30", "");
    }

    public static void reportIntensityAbove50() {
        report("reportIntensityAbove50", "");
    }

    public static void reportIntensityAbove70() {
        report("reportIntensityAbove70", "");
    }

    public static void reportIntensityAbove80() {
        report("reportIntensityAbove80", "");
    }

    public static void reportIntensityAdjust() {
        report("reportIntensityAdjust", "");
    }

    public static void reportJawAdjust() {
        report("reportJawAdjust", "");
    }

    public static void reportJawUse() {
        report("reportJawUse", "");
    }

    public static void reportLipsUse() {
        report("reportLipsUse", "");
    }

    public static void reportLoginDialogShow() {
        report("reportLoginDialogShow", "");
    }

    public static void reportLooksExport(String name) {
        // name is appended after reportLooksExport_.
        report("reportLooksExport_" + name, "");
    }

    public static void reportLooksIntensityExport() {
        report("reportLooksIntensityExport", "");
    }

    public static void reportLooksUse(String name) {
        report("reportLooksUse_" + name, "");
    }

    public static void reportMagicName(String name) {
        report("reportMagicName_" + name, "");
    }

    public static void reportMagicStart() {
        report("reportMagicStart", "");
    }

    public static void reportMakeupBrushGlitterUsed() {
        report("reportMakeupBrushGlitterUsed", "");
    }

    public static void reportMakeupBrushMakeupUsed() {
        report("reportMakeupBrushMakeupUsed", "");
    }

    public static void reportMakeupBrushSkinUsed() {
        report("reportMakeupBrushSkinUsed", "");
    }

    public static void reportMakeupBrushUsed() {
        report("reportMakeupBrushUsed", "");
    }

    public static void reportMakeupDownloadAll() {
        report("reportMakeupDownloadAll", "");
    }

    public static void reportMakeupEnter() {
        report("reportMakeupEnter", "");
    }

    public static void reportMakeupExport() {
        report("reportMakeupExport", "");
    }

    public static void reportMakeupIntensityAdjust() {
        report("reportMakeupIntensityAdjust", "");
    }

    public static void reportMakeupShow() {
        report("reportMakeupShow", "");
    }

    public static void reportMakeupUse() {
        report("reportMakeupUse", "");
    }

    public static void reportMakeupUsed() {
        report("reportMakeupUsed", "");
    }

    public static void reportManualEvenSave() {
        report("reportManualEvenSave", "");
    }

    public static void reportManualShrinkSaved() {
        report("reportManualShrinkSaved", "");
    }

    public static void reportManualSmoothSave() {
        report("reportManualSmoothSave", "");
    }

    public static void reportMemoryWarningAccept() {
        report("reportMemoryWarningAccept", "");
    }

    public static void reportMemoryWarningCancel() {
        report("reportMemoryWarningCancel", "");
    }

    public static void reportMemoryWarningFirst() {
        report("reportMemoryWarningFirst", "");
    }

    public static void reportMemoryWarningShown() {
        report("reportMemoryWarningShown", "");
    }

    public static void reportMenuItemUsed(String name, String item) {
        // Both arguments are appended in order after reportMenuItemUsed_.
        report("reportMenuItemUsed_" + name + "_" + item, "");
    }

    public static void reportMenuUsed(String name) {
        report("reportMenuUsed_" + name, "");
    }

    public static void reportMobileNetwork() {
        report("reportMobileNetwork", "");
    }

    public static void reportModelDownloadStart() {
        report("reportModelDownloadStart", "");
    }

    public static void reportModelDownloadSuccess() {
        report("reportModelDownloadSuccess", "");
    }

    public static void reportMoleDetectDownload() {
        report("reportMoleDetectDownload", "");
    }

    public static void reportMoleDetectFailure() {
        report("reportMoleDetectFailure", "");
    }

    public static void reportMoleDetectSuccess() {
        report("reportMoleDetectSuccess", "");
    }

    public static void reportMonthlyPaySuccess() {
        report("reportMonthlyPaySuccess", "");
    }

    public static void reportMonthlyPurchaseClick() {
        report("reportMonthlyPurchaseClick", "");
    }

    public static void reportMonthlySubscribed() {
        report("reportMonthlySubscribed", "");
    }

    public static void reportMouthAdjust() {
        report("reportMouthAdjust", "");
    }

    public static void reportMultiBody() {
        report("reportMultiBody", "");
    }

    public static void reportMultiFace() {
        report("reportMultiFace", "");
    }

    public static void reportNeckSideSaved() {
        report("reportNeckSideSaved", "");
    }

    public static void reportNeckVerticalSaved() {
        report("reportNeckVerticalSaved", "");
    }

    public static void reportNetError() {
        report("reportNetError", "");
    }

    public static void reportNoBody() {
        report("reportNoBody", "");
    }

    public static void reportNoFace() {
        report("reportNoFace", "");
    }

    public static void reportNoNetwork() {
        report("reportNoNetwork", "");
    }

    public static void reportNormalLaunch() {
        report("reportNormalLaunch", "");
    }

    public static void reportNoseAdjust() {
        report("reportNoseAdjust", "");
    }

    public static void reportNoseUse() {
        report("reportNoseUse", "");
    }

    public static void reportOneBody() {
        report("reportOneBody", "");
    }

    public static void reportOneFace() {
        report("reportOneFace", "");
    }

    public static void reportOneKeyClick() {
        report("reportOneKeyClick", "");
    }

    public static void reportOneKeySaved() {
        report("reportOneKeySaved", "");
    }

    public static void reportOneKeyUse() {
        report("reportOneKeyUse", "");
    }

    public static void reportOtherDownload() {
        report("reportOtherDownload", "");
    }

    public static void reportOtherNetwork() {
        report("reportOtherNetwork", "");
    }

    public static void reportPanelOpen() {
        report("reportPanelOpen", "");
    }

    public static void reportPanelOpened() {
        report("reportPanelOpened", "");
    }

    public static void reportPatchOrRemoveSaved() {
        report("reportPatchOrRemoveSaved", "");
    }

    public static void reportPatchSaved() {
        report("reportPatchSaved", "");
    }

    public static void reportPermanentDraneTraUser() {
        report("reportPermanentDraneTraUser", "");
    }

    public static void reportPhotoSaved() {
        report("reportPhotoSaved", "");
    }

    public static void reportPlumpSaved() {
        report("reportPlumpSaved", "");
    }

    public static void reportPopupShow() {
        report("reportPopupShow", "");
    }

    public static void reportProBadgeShow() {
        report("reportProBadgeShow", "");
    }

    public static void reportProBadgeShow18() {
        // Badge variants 18 to 21 are separate literals.
        report("reportProBadgeShow18", "");
    }

    public static void reportProBadgeShow19() {
        report("reportProBadgeShow19", "");
    }

    public static void reportProBadgeShow20() {
        report("reportProBadgeShow20", "");
    }

    public static void reportProBadgeShow21() {
        report("reportProBadgeShow21", "");
    }

    public static void reportProPreset() {
        report("reportProPreset", "");
    }

    public static void reportProPresetApplied() {
        report("reportProPresetApplied", "");
    }

    public static void reportProcessing() {
        report("reportProcessing", "");
    }

    public static void reportRamadanBillingShow() {
        report("reportRamadanBillingShow", "");
    }

    public static void reportRamadanDetailShow() {
        report("reportRamadanDetailShow", "");
    }

    public static void reportRamadanPopupShow() {
        report("reportRamadanPopupShow", "");
    }

    public static void reportRamadanPromoShown() {
        report("reportRamadanPromoShown", "");
    }

    public static void reportRamadanPromoSkipped() {
        report("reportRamadanPromoSkipped", "");
    }

    public static void reportRateClick() {
        report("reportRateClick", "");
    }

    public static void reportRateClickStat() {
        report("reportRateClickStat", "");
    }

    public static void reportRateShow() {
        report("reportRateShow", "");
    }

    public static void reportRateShowStat() {
        report("reportRateShowStat", "");
    }

    public static void reportRecordApply() {
        report("reportRecordApply", "");
    }

    public static void reportRecordSave() {
        report("reportRecordSave", "");
    }

    public static void reportRemoveModelDialogShown() {
        report("reportRemoveModelDialogShown", "");
    }

    public static void reportRemoveSaved() {
        report("reportRemoveSaved", "");
    }

    public static void reportReshapeSaved() {
        report("reportReshapeSaved", "");
    }

    public static void reportReshapeUsed() {
        report("reportReshapeUsed", "");
    }

    public static void reportRestoreFailed() {
        report("reportRestoreFailed", "");
    }

    public static void reportRestoreSucceeded() {
        report("reportRestoreSucceeded", "");
    }

    public static void reportRetouchAdjust() {
        report("reportRetouchAdjust", "");
    }

    public static void reportRetryFailed() {
        report("reportRetryFailed", "");
    }

    public static void reportRetryNoStorage() {
        report("reportRetryNoStorage", "");
    }

    public static void reportReturningSessionEnter() {
        report("reportReturningSessionEnter", "");
    }

    public static void reportReturningSessionSave() {
        report("reportReturningSessionSave", "");
    }

    public static void reportRewardCancel() {
        report("reportRewardCancel", "");
    }

    public static void reportRewardClick() {
        report("reportRewardClick", "");
    }

    public static void reportRewardClick18() {
        // Click variants 18 to 21 are separate literals.
        report("reportRewardClick18", "");
    }

    public static void reportRewardClick19() {
        report("reportRewardClick19", "");
    }

    public static void reportRewardClick20() {
        report("reportRewardClick20", "");
    }

    public static void reportRewardClick21() {
        report("reportRewardClick21", "");
    }

    public static void reportRewardNetworkError() {
        report("reportRewardNetworkError", "");
    }

    public static void reportSaveFail() {
        report("reportSaveFail", "");
    }

    public static void reportSaveFailed() {
        report("reportSaveFailed", "");
    }

    public static void reportSaveNoStorage() {
        report("reportSaveNoStorage", "");
    }

    public static void reportSaveRetry() {
        report("reportSaveRetry", "");
    }

    public static void reportSaveStorageFail() {
        report("reportSaveStorageFail", "");
    }

    public static void reportSaveStorageRetry() {
        report("reportSaveStorageRetry", "");
    }

    public static void reportSegmentDownload() {
        report("reportSegmentDownload", "");
    }

    public static void reportSegmentDownloadStart() {
        report("reportSegmentDownloadStart", "");
    }

    public static void reportSelectiveUsed() {
        report("reportSelectiveUsed", "");
    }

    public static void reportServerBusy() {
        report("reportServerBusy", "");
    }

    public static void reportShareClicked() {
        report("reportShareClicked", "");
    }

    public static void reportShareDialogShown() {
        report("reportShareDialogShown", "");
    }

    public static void reportShrinkSaved() {
        report("reportShrinkSaved", "");
    }

    public static void reportShrinkUsed() {
        report("reportShrinkUsed", "");
    }

    public static void reportSideFaceEnter() {
        report("reportSideFaceEnter", "");
    }

    public static void reportSideFaceProSave() {
        report("reportSideFaceProSave", "");
    }

    public static void reportSkinTone001() {
        // Skin tone variants 001 to 005 are separate literals.
        report("reportSkinTone001", "");
    }

    public static void reportSkinTone002() {
        report("reportSkinTone002", "");
    }

    public static void reportSkinTone003() {
        report("reportSkinTone003", "");
    }

    public static void reportSkinTone004() {
        report("reportSkinTone004", "");
    }

    public static void reportSkinTone005() {
        report("reportSkinTone005", "");
    }

    public static void reportSkinToneUsed() {
        report("reportSkinToneUsed", "");
    }

    public static void reportSlimFaceUsed() {
        report("reportSlimFaceUsed", "");
    }

    public static void reportSmoothBodySave() {
        report("reportSmoothBodySave", "");
    }

    public static void reportSmoothBodyUsage() {
        report("reportSmoothBodyUsage", "");
    }

    public static void reportSpecialFeature() {
        report("reportSpecialFeature", "");
    }

    public static void reportSpecialFeatureEnter() {
        report("reportSpecialFeatureEnter", "");
    }

    public static void reportSpecialFeatureSave() {
        report("reportSpecialFeatureSave", "");
    }

    public static void reportSplitToneSave() {
        report("reportSplitToneSave", "");
    }

    public static void reportStandardPreset() {
        report("reportStandardPreset", "");
    }

    public static void reportStereoEnter() {
        report("reportStereoEnter", "");
    }

    public static void reportStereoUse() {
        report("reportStereoUse", "");
    }

    public static void reportStereoUsed() {
        report("reportStereoUsed", "");
    }

    public static void reportStickerDownloadAll() {
        report("reportStickerDownloadAll", "");
    }

    public static void reportStickerUse() {
        report("reportStickerUse", "");
    }

    public static void reportStickerUsed() {
        report("reportStickerUsed", "");
    }

    public static void reportSummerSaleShown() {
        report("reportSummerSaleShown", "");
    }

    public static void reportTattooSaved() {
        report("reportTattooSaved", "");
    }

    public static void reportTattooShow() {
        report("reportTattooShow", "");
    }

    public static void reportTemplateEnter() {
        report("reportTemplateEnter", "");
    }

    public static void reportTemplateGroupClick(String name) {
        // name is appended after reportTemplateGroupClick_.
        report("reportTemplateGroupClick_" + name, "");
    }

    public static void reportTemplateSave() {
        report("reportTemplateSave", "");
    }

    public static void reportTextureDownload() {
        report("reportTextureDownload", "");
    }

    public static void reportTextureFailure() {
        report("reportTextureFailure", "");
    }

    public static void reportTextureSuccess() {
        report("reportTextureSuccess", "");
    }

    public static void reportThreeBodies() {
        report("reportThreeBodies", "");
    }

    public static void reportThreeFaces() {
        report("reportThreeFaces", "");
    }

    public static void reportToneCapture(String name) {
        // name is appended after reportToneCapture_.
        report("reportToneCapture_" + name, "");
    }

    public static void reportToneItemUsed(String name) {
        report("reportToneItemUsed_" + name, "");
    }

    public static void reportToneUsed() {
        report("reportToneUsed", "");
    }

    public static void reportTutorialOpen() {
        report("reportTutorialOpen", "");
    }

    public static void reportTutorialPlay() {
        report("reportTutorialPlay", "");
    }

    public static void reportTwoBodies() {
        report("reportTwoBodies", "");
    }

    public static void reportTwoFaces() {
        report("reportTwoFaces", "");
    }

    public static void reportUnknownError() {
        report("reportUnknownError", "");
    }

    public static void reportUploading() {
        report("reportUploading", "");
    }

    public static void reportUse() {
        report("reportUse", "");
    }

    public static void reportUseClick() {
        report("reportUseClick", "");
    }

    public static void reportVideoOptionG() {
        report("reportVideoOptionG", "");
    }

    public static void reportVideoOptionH() {
        report("reportVideoOptionH", "");
    }

    public static void reportVideoOptionI() {
        report("reportVideoOptionI", "");
    }

    public static void reportVideoProPresetSave() {
        report("reportVideoProPresetSave", "");
    }

    public static void reportVideoStandardPreset() {
        report("reportVideoStandardPreset", "");
    }

    public static void reportVideoStandardPresetExtra() {
        report("reportVideoStandardPresetExtra", "");
    }

    public static void reportWifiNetwork() {
        report("reportWifiNetwork", "");
    }

    public static void reportYearlyPaySuccess() {
        report("reportYearlyPaySuccess", "");
    }

    public static void reportYearlyPurchaseClick() {
        report("reportYearlyPurchaseClick", "");
    }

    public static void reportYearlySubscribed() {
        report("reportYearlySubscribed", "");
    }

    public static void reshapeVideoSaved() {
        report("reshapeVideoSaved", "");
    }

    public static void settingAdShown() {
        report("settingAdShown", "");
    }

    public static void settingDraneTraShown() {
        report("settingDraneTraShown", "");
    }

    public static void settingVipShown() {
        report("settingVipShown", "");
    }

    public static void stickerVideoSaved() {
        report("stickerVideoSaved", "");
    }

    public static void toneMenuUsed(String name) {
        report("toneMenuUsed_" + name, "");
    }

    public static void toneUsed() {
        report("toneUsed", "");
    }

    public static void trackedLoginDialogShow() {
        report("trackedLoginDialogShow", "");
    }

    public static void trackedLoginFail() {
        report("trackedLoginFail", "");
    }

    public static void trackedLoginSuccess() {
        report("trackedLoginSuccess", "");
    }

    public static void tutorialDownloadClicked() {
        report("tutorialDownloadClicked", "");
    }

    public static void tutorialDownloadShown() {
        report("tutorialDownloadShown", "");
    }

    public static void videoSaved() {
        report("videoSaved", "");
    }

    public static void videoSkinToneSave() {
        report("videoSkinToneSave", "");
    }

    public static void videoSkinToneSaveSt001() {
        // Video skin tone save variants St001 to St005 are separate literals.
        report("videoSkinToneSaveSt001", "");
    }

    public static void videoSkinToneSaveSt002() {
        report("videoSkinToneSaveSt002", "");
    }

    public static void videoSkinToneSaveSt003() {
        report("videoSkinToneSaveSt003", "");
    }

    public static void videoSkinToneSaveSt004() {
        report("videoSkinToneSaveSt004", "");
    }

    public static void videoSkinToneSaveSt005() {
        report("videoSkinToneSaveSt005", "");
    }

    public static void videoSnapshotClick() {
        report("videoSnapshotClick", "");
    }

    /**
     * An event under a category (as reportStat does for its fixed one), e.g. a purchase page's
     * prefix with the step that happened.
     */
    public static void report(String category, String event, String version) {
        // The general form that reportStat fixes; category, event and version are forwarded
        // unchanged.
        try {
            // Category first, then event and version.
            AnalyticsHelper.logCategoryEvent(category, event, version);
        } catch (Exception e) {
            // Same catch as report: only Exception, printed and dropped.
            e.printStackTrace();
        }
    }

    // Names other screens call for report(event, version) and report(category, event, version).
    public static void eventEdit(String event, String version) { report(event, version); }
    /**
     * Each of these one-line aliases forwards to report(event, version) with no change, so they
     * all log the same way and share its exception handling.
     */
    public static void eventResource(String event, String version) { report(event, version); }
    public static void eventResourceDone(String event, String version) { report(event, version); }
    public static void eventResourceSave(String event, String version) { report(event, version); }
    public static void logClickEvent(String event, String version) { report(event, version); }
    public static void logDoneEvent(String event, String version) { report(event, version); }
    public static void logEventNow(String event, String version) { report(event, version); }
    public static void logFeature(String event, String version) { report(event, version); }
    public static void logFeatureEvent(String event, String version) { report(event, version); }
    public static void logPageEvent(String event, String version) { report(event, version); }
    public static void logSaveEvent(String event, String version) { report(event, version); }
    public static void logSelect(String event, String version) { report(event, version); }
    public static void logSimpleEvent(String event, String version) { report(event, version); }
    public static void logStickerEvent(String event, String version) { report(event, version); }
    public static void logUnlockEvent(String event, String version) { report(event, version); }
    public static void logUsage(String event, String version) { report(event, version); }
    public static void onEvent(String event, String version) { report(event, version); }
    public static void send(String event, String version) { report(event, version); }
    public static void sendPageEvent(String event, String version) { report(event, version); }
    public static void sendUpdateEvent(String event, String version) { report(event, version); }
    public static void trackClick(String event, String version) { report(event, version); }
    public static void trackDetail(String event, String version) { report(event, version); }
    public static void trackEnterEvent(String event, String version) { report(event, version); }
    public static void trackFavor(String event, String version) { report(event, version); }
    /**
     * Only forwards; nothing here remembers earlier calls, so repeated calls log again.
     */
    public static void trackOnce(String event, String version) { report(event, version); }
    public static void trackSuccessPop(String event, String version) { report(event, version); }
    public static void trackTab(String event, String version) { report(event, version); }
    public static void trackUnlockEvent(String event, String version) { report(event, version); }
    /**
     * These three-argument aliases forward to report(category, event, version).
     */
    public static void logEventWithPrefix(String category, String event, String version) { report(category, event, version); }
    public static void logSingleEvent(String category, String event, String version) { report(category, event, version); }
    public static void logUnlockEventWithPrefix(String category, String event, String version) { report(category, event, version); }
    /**
     * Overload of the two-argument trackEnterEvent; the argument count picks which report is
     * called.
     */
    public static void trackEnterEvent(String category, String event, String version) { report(category, event, version); }
    public static void trackTagged(String category, String event, String version) { report(category, event, version); }
    /**
     * Overload of the two-argument trackUnlockEvent, resolved the same way.
     */
    public static void trackUnlockEvent(String category, String event, String version) { report(category, event, version); }

    public static void bodyMagicDone() {
        // bodyMagicDone and bodyMagicEnter are separate events.
        report("bodyMagicDone", "");
    }

    public static void bodyMagicEnter() {
        report("bodyMagicEnter", "");
    }

    public static void reportFilterUse() {
        // No parameter, unlike reportFilterUse(String), which builds 资源使用情况_滤镜_使用_ with the id at
        // 1.5.
        report("reportFilterUse", "");
    }

    public static void trackBodyMagicSaveStart() {
        // Sends its method name as the event with an empty version.
        report("trackBodyMagicSaveStart", "");
    }

    public static void bodyMagicItemDone(String name) {
        // name is appended after bodyMagicItemDone_.
        report("bodyMagicItemDone_" + name, "");
    }

    public static void trackBodyMagicName(String name) {
        // name is appended after trackBodyMagicName_; null gives "trackBodyMagicName_null".
        report("trackBodyMagicName_" + name, "");
    }
}
