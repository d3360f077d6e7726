package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.prilaren.utils.EncryptShaderUtil;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.PMHairBean;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.util.download.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.core.AppHelper;
import app.util.AppContextHolder;
import localserver.LocalFileServer;

/**
 * The catalogs the app ships are read by their readers, and an entry's materials come from the
 * local server (stubs/server) when a screen asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippedCatalogsTest {
    private LocalFileServer server;

    @Before
    public void setUp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = context;
        MMKV.initialize(context);
        EncryptShaderUtil.instance.init(context);
        server = new LocalFileServer(new File("stubs/server"), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        ConfigManager.initStore();
        ConfigManager.loadVersionConfig();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void filtersListAndALutIsDownloaded() throws Exception {
        List<FilterGroup> groups = FilterResources.loadFilterGroups(0);
        assertEquals(2, groups.size());
        assertFalse(FilterResources.loadFilterGroups(2).isEmpty());
        assertFalse(FilterResources.loadFilterGroups(3).isEmpty());
        FilterBean warm = groups.get(0).filters.get(0);
        assertEquals("Natural", warm.groupName);
        assertFalse(FilterResources.isDownloaded(warm));

        FilterResources.download(warm, (url, progress, total, state) -> { });
        waitFor(() -> FilterResources.isDownloaded(warm));

        Bitmap lut = EncryptShaderUtil.instance.getImageFromFullPath(FilterResources.getLutFile(warm).getPath());
        assertEquals(512, lut.getWidth());
        assertEquals(512, lut.getHeight());
    }

    @Test
    public void effectsAndArStickersListAndAnEffectIsDownloadedAndUnpacked() throws Exception {
        List<EffectGroup> effects = EffectConfigUtils.loadEffectGroups(false, false, 0, true);
        List<EffectGroup> arStickers = EffectConfigUtils.loadEffectGroups(false, false, 0, false);
        assertEquals(2, effects.size());
        assertEquals(2, arStickers.size());
        assertFalse(EffectConfigUtils.loadEffectGroups(true, true, 2).isEmpty());
        EffectBean sticker = arStickers.get(0).effectBeans.get(0);
        assertEquals(DownloadState.FAIL, EffectConfigUtils.getDownloadState(sticker));

        AtomicReference<DownloadState> result = new AtomicReference<>();
        EffectConfigUtils.downloadEffect(sticker, (url, progress, total, state) -> result.set(state));
        waitFor(() -> result.get() != null);

        assertEquals(DownloadState.SUCCESS, result.get());
        assertEquals(DownloadState.SUCCESS, EffectConfigUtils.getDownloadState(sticker));
        assertEquals(1, EffectConfigUtils.listMaterialPaths("ar01").size());
    }

    @Test
    public void makeupGroupsListAndALookIsDownloadedIntoItsFolder() throws Exception {
        List<CosmeticGroup> groups = CosmeticResources.loadImageCosmeticGroups();
        assertEquals(3, groups.size());
        // looks: the empty choice and twelve looks, which the resource screen splits in two rows
        assertEquals(13, groups.get(0).makeupBeans.size());
        assertFalse(CosmeticResources.loadCameraCosmeticGroups().isEmpty());
        MakeupBean look = groups.get(0).makeupBeans.get(1);
        assertEquals(DownloadState.FAIL, CosmeticResources.getBeanDownloadState(look));

        AtomicReference<DownloadState> result = new AtomicReference<>();
        CosmeticResources.downloadBeanResources(look, (url, progress, total, state) -> result.set(state));
        waitFor(() -> result.get() != null);

        assertEquals(DownloadState.SUCCESS, result.get());
        assertTrue(new File(CosmeticResources.getMaterialsDir(look.effectBeans.get(0).resDir), "config.json").exists());
    }

    @Test
    public void bodyStickersListAndAStickerIsDownloaded() throws Exception {
        for (StickerConfigManager.STICKER_TYPE type : new StickerConfigManager.STICKER_TYPE[]{
                StickerConfigManager.STICKER_TYPE.ABS, StickerConfigManager.STICKER_TYPE.CLEAVAGE,
                StickerConfigManager.STICKER_TYPE.CLAVICLE, StickerConfigManager.STICKER_TYPE.PECTORALS}) {
            assertFalse(type.name(), StickerConfigManager.loadGroups(type).isEmpty());
        }
        List<StickerGroup> tattoos = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.TATTOO);
        assertEquals(2, tattoos.size());
        StickerBean tattoo = tattoos.get(0).stickers.get(0);

        StickerConfigManager.downloadMaterial(tattoo, StickerConfigManager.STICKER_TYPE.TATTOO, (url, progress, total, state) -> { });
        waitFor(() -> StickerConfigManager.getMaterialFile(StickerConfigManager.STICKER_TYPE.TATTOO, tattoo).exists());

        assertEquals(DownloadState.SUCCESS, StickerConfigManager.refreshDownloadState(StickerConfigManager.STICKER_TYPE.TATTOO, tattoo));
    }

    @Test
    public void templatesListAndATemplateGetsItsPicture() throws Exception {
        List<TemplateGroup> groups = TemplateManager.loadTemplateGroups();
        assertEquals(2, groups.size());
        TemplateBean template = groups.get(0).templates.get(0);
        assertEquals(1, template.elements.size());
        assertFalse(TemplateManager.isTemplateReady(template));

        TemplateManager.downloadTemplateFiles(template, (url, progress, total, state) -> { });
        waitFor(() -> TemplateManager.isTemplateReady(template));

        assertTrue(TemplateManager.isTemplateReady(template));
    }

    @Test
    public void panelCatalogsListAndAHairColourIsDownloaded() throws Exception {
        assertEquals(3, BlurEffectManager.getEffects().size());
        assertEquals(2, CartoonConfig.loadCartoonGroups().get(0).cartoonBeans.size());
        assertEquals(3, BodyMagicManager.getInstance().getConfigsCopy().size());
        assertNotNull(MakeupBrushConfig.getInstance().getGlitterConfigs().get(0).thumbnail);
        assertEquals(2, SkinToneManager.getInstance().getSkinToneGroup().filters.size());
        assertEquals(3, FaceMagicConfig.getInstance().getImageMagicGroups().get(0).magics.size());
        List<PMHairBean> hairs = PMHairManager.getInstance().getHairBeans();
        assertEquals(3, hairs.size());
        PMHairBean brown = hairs.get(0);
        assertFalse(PMHairManager.getInstance().isImageCached(brown));

        AtomicReference<Boolean> done = new AtomicReference<>();
        PMHairManager.getInstance().downloadHairImage(brown, new PMHairManager.Callback2() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFail() {
                done.set(false);
            }
        });
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return done.get() != null;
        });

        assertEquals(Boolean.TRUE, done.get());
        assertTrue(PMHairManager.getInstance().isImageCached(brown));
    }
}
