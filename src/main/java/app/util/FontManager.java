/*
 * Maps font names to font file names and turns them into cached Typeface objects for drawing text.
 * Names go through a lookup table that initFontMap fills once per object, first with built-in
 * pairs and then with entries from a JSON config that can replace them. resolveFontFileName and
 * getFontFileName read that table, falling back to the name itself and, for a null name, to a
 * default file name. loadTypeface resolves a name through the same table, gets the File from
 * TemplateManager and builds one Typeface per file name; it returns the platform default when
 * loading fails. loadAssetTypeface and its three fixed-path helpers read from the app's assets
 * into the same cache, returning null when loading fails. loadTypeface reads the table without
 * filling it, so aliases only take effect after a resolve call has run initFontMap.
 */
package app.util;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltetec.xt.App;

import app.config.TemplateManager;
import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds two maps: a name-to-file table filled lazily by initFontMap, and a typeface cache filled
 * by both loaders. Neither map is ever cleared, so an entry stays for the life of the object. The
 * constructor is the implicit public one, so other instances can exist beside the shared one, each
 * with its own maps.
 */
public class FontManager {
    /**
     * The shared instance is created when the class initializes, not on first use. getInstance
     * hands out whatever this field holds at call time.
     */
    public static FontManager instance = new FontManager();
    /**
     * The reference is final, but the contents change: the map is empty until initFontMap runs and
     * then holds every built-in pair plus the JSON entries. Keys are the font names callers pass
     * in and values are the file names given to TemplateManager.getFontFile. Lookups are exact
     * HashMap matches, so case and spacing matter.
     */
    public final Map<String, String> fileNameMap = new HashMap<>();
    // Font -> Typeface
    public Map<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Returns the eagerly built singleton; it never creates a new object, so every caller of this
     * method shares one name table and one typeface cache.
     */
    public static FontManager getInstance() {
        return instance;
    }


    /**
     * Resolves the name with the default fallback through the singleton rather than through this
     * object, then checks the resulting File with exists(). A null font therefore checks whether
     * the default file is present. Nothing is loaded or cached here, so a true result does not
     * promise that loadTypeface will succeed in parsing the file.
     */
    public boolean fontFileExists(String font) {
        String fontPath = getInstance().getFontFileName(font);
        return TemplateManager.getFontFile(fontPath).exists();
    }

    /**
     * Turns a font name into a Typeface, caching by resolved file name. Example: if "Foo" and "Foo
     * Regular" both map to "Foo.ttf", the first call builds the Typeface and the second finds it
     * under "Foo.ttf", so the file is read once. A name with no entry, say "Bar.ttf", is used as
     * its own file name. A null or empty name with no entry gives Typeface.DEFAULT without
     * touching the cache.
     */
    public Typeface loadTypeface(String font) {
        // Reads the table directly without calling initFontMap. If no resolve call has filled the
        // table yet, this lookup finds nothing and the raw name is used as the file name.
        String fontFile = fileNameMap.get(font);
        // TextUtils.isEmpty is true for null and for "", so both an absent key and a key mapped to
        // an empty string fall back to the caller's name.
        if (TextUtils.isEmpty(fontFile)) {
            fontFile = font;
        }
        // Fails only when the font name itself is null or "", since the fallback above has already
        // replaced an empty mapping with it.
        if (!TextUtils.isEmpty(fontFile)) {
            // The cache is keyed by file name, not by the requested font name, so every alias of
            // one file shares one Typeface. The same map also holds asset typefaces under their
            // asset paths.
            Typeface typeface = typefaceCache.get(fontFile);
            if (typeface == null) {
                try {
                    // TemplateManager decides where the file lives. The load below runs whether or
                    // not the file exists, and a missing or unreadable file ends in the catch
                    // block.
                    File localFontFile = TemplateManager.getFontFile(fontFile);
                    if (!localFontFile.exists()) {
                        localFontFile = TemplateManager.getFontFile(fontFile);
                    }
                    // createFromFile reads and parses the font. Any exception it throws is caught
                    // below instead of reaching the caller.
                    typeface = Typeface.createFromFile(localFontFile);
                    // Only a successful load is stored, so the cache never holds a placeholder for
                    // a bad file.
                    typefaceCache.put(fontFile, typeface);
                } catch (Exception e) {
                    // A failed load returns the platform default but is not cached. Each later
                    // call for the same file tries the disk again, so a file that appears later is
                    // picked up.
                    typeface = Typeface.DEFAULT;
                }
            }
            return typeface;
        }
        // Reached only for a null or empty name with no non-empty mapping. Callers always get a
        // non-null Typeface from this method.
        return Typeface.DEFAULT;
    }

    // 直接读取asset下的各种字体，便于特定的字体控制
    public Typeface loadAssetTypeface(String font) {
        // Asset typefaces share the cache with file typefaces, keyed by the asset path exactly as
        // passed in, such as "font/x.ttf".
        Typeface typeface = typefaceCache.get(font);
        if (typeface == null) {
            try {
                // The asset path is relative to the assets root of the application context held in
                // App.appContext, so that context must be set before the first call.
                typeface = Typeface.createFromAsset(App.appContext.getAssets(), font);
                typefaceCache.put(font, typeface);
            } catch (Exception e) {
                // Unlike loadTypeface, failure yields null rather than a default, so callers must
                // check the result. Nothing is cached, so the next call retries.
                typeface = null;
            }
        }
        // Returns either the cached or newly created Typeface, or null after a failure.
        return typeface;
    }



    /**
     * Always asks for the default fallback. A non-null name resolves exactly as in
     * resolveFontFileName, and a null name yields the built-in default file name instead of null.
     */
    public String getFontFileName(String font) {
        return resolveFontFileName(font, true);
    }

    /**
     * Resolves a font name to a file name. Example traces: "Foo" with no entry returns "Foo"; ""
     * returns "" because it is not null; null logs an error and returns the default file name when
     * defaultFont is true, or null when it is false. A mapped name returns its mapped value,
     * including any value the JSON config supplied.
     */
    public String resolveFontFileName(String font, boolean defaultFont) {
        // Fills the table on first use so this lookup sees both built-in and JSON entries. Later
        // calls return at once through the size guard.
        initFontMap();

        // HashMap accepts a null key, so a null font reaches the lookup without throwing and finds
        // nothing unless a null key was stored.
        String fontFileName = fileNameMap.get(font);
        // Treats an entry mapped to "" the same as a missing entry, so the caller's name is used
        // instead.
        if (TextUtils.isEmpty(fontFileName)) {
            fontFileName = font;

            // After the fallback, this is null only when the caller passed null; any non-null
            // name, even "", skips this block.
            if (fontFileName == null) {
                // String.valueOf turns the null name into the text "null" for the log message. The
                // tag is the fixed string shown, so log filters must match it.
                Log.e("---------------- 字体缺失： ", String.valueOf(font));
                // With defaultFont set, a null name becomes the built-in default file name.
                // Without it, the result stays null, because font is null here.
                if (defaultFont) {
                    fontFileName = "B612-Regular.ttf";
                } else {
                    fontFileName = font;
                }
            }
        }
        // Returns the mapped value, the caller's own name, the default file name, or null,
        // following the cases traced above.
        return fontFileName;
    }



    /**
     * Loads a fixed asset path through loadAssetTypeface, so the result is cached under that path
     * and is null if the asset is missing.
     */
    public Typeface getPaprikaTypeface() {
        return loadAssetTypeface("font/Paprika_Regular.ttf");
    }

    /**
     * Same fixed-path pattern as the method above, with its own asset path; repeated calls return
     * the cached object.
     */
    public Typeface getRalewayBoldTypeface() {
        return loadAssetTypeface("font/Raleway-Bold.ttf");
    }

    /**
     * Same fixed-path pattern again; each of these three helpers keeps its own cache entry because
     * the paths differ.
     */
    public Typeface getRalewayMediumTypeface() {
        return loadAssetTypeface("font/Raleway-Medium.ttf");
    }



    /**
     * Fills the name table once per object: built-in pairs first, then entries from
     * config/font_map.json that replace any built-in value with the same key. resolveFontFileName
     * calls it before every lookup, and the size guard keeps repeat calls cheap.
     */
    public final void initFontMap() {
        // Any entry counts as done. putAll never removes entries and the built-in pairs are added
        // first, so after the first run the table is never empty and nothing below runs again for
        // this object, including the JSON read.
        if (fileNameMap.size() != 0) {
            return;
        }
        // Keys are the names callers pass and values are file names. A key may differ from its
        // file name in case, spacing or wording, and several keys may share one file. A key that
        // repeats an earlier one replaces its value, because put keeps the last value.
        fileNameMap.put("BudmoJiggler-Regular", "budmo jiggler.ttf");
        fileNameMap.put("Carten", "Carten.otf");
        fileNameMap.put("ChauPhilomeneOne-Regular", "ChauPhilomeneOne-Regular.ttf");
        fileNameMap.put("ChiselMark", "Chisel-Mark.ttf");
        fileNameMap.put("DellaRespira-Regular", "DellaRespira-Regular.ttf");
        fileNameMap.put("QuickStaffMeeting", "SWQuickStaffMeeting.ttf");
        fileNameMap.put("Vivaldii", "VIVALDII.TTF");
        fileNameMap.put("570-CAI978", "570-CAI978.ttf");
        fileNameMap.put("788-CAI978", "788-CAI978.ttf");
        fileNameMap.put("VNI-Thufap1", "Vntfap01.ttf");
        fileNameMap.put("Youngerthanme", "YOUNGER THAN ME BOLD.TTF");
        fileNameMap.put("EmilysCandy-Regular", "EmilysCandy-Regular.ttf");
        fileNameMap.put("Oregano-Regular", "Oregano-Regular.ttf");
        fileNameMap.put("CygnetRound", "CygnetRound.ttf");
        fileNameMap.put("Helvetica", "DENNE-SKETCHY.ttf");
        fileNameMap.put("Spirax-Regular", "Spirax-Regular.ttf");
        fileNameMap.put("OneStrokeScriptLetPlain", "75749__.TTF");
        fileNameMap.put("AngelineVintage", "Angeline Vintage_Demo.ttf");
        fileNameMap.put("MisterEarlBT-Regular", "TT1221M.TTF");
        fileNameMap.put("Playball-Regular", "Playball.ttf");
        fileNameMap.put("OstrichSansInline-Regular", "OstrichSansInline-Regular.otf");
        fileNameMap.put("Langdon", "Langdon.otf");
        fileNameMap.put("AnchorSteamNF", "ANCHSN.TTF");
        fileNameMap.put("AcademyEngravedLetPlain", "Academy Engraved LET.ttf");
        fileNameMap.put("EdoSZ", "edosz.ttf");
        fileNameMap.put("TTMastersDEMOBlack", "TT Masters DEMO Black.otf");
        fileNameMap.put("Caledo-Bold", "caledo_bold-webfont.ttf");
        fileNameMap.put("ComicNeueAngular", "ComicNeue-Angular-Regular.otf");
        fileNameMap.put("Glamor-Regular", "Glamor-Regular.ttf");
        fileNameMap.put("LemonTuesday", "Lemon Tuesday.otf");
        fileNameMap.put("ComicNeueAngular-Bold", "ComicNeue-Angular-Bold.ttf");
        fileNameMap.put("AveFedanPERSONALUSEONLY", "AveFedan_PERSONAL_USE.ttf");
        fileNameMap.put("GrandHotel-Regular", "GrandHotel-Regular.ttf");
        fileNameMap.put("SharkReady", "Shark Ready.ttf");
        fileNameMap.put("DIN-BlackItalicAlt", "DIN-BlackItalicAlt.otf");
        fileNameMap.put("AxureHandwriting", "AxureHandwriting.otf");
        fileNameMap.put("CormorantSC-Bold", "CormorantSC-Bold.ttf");
        fileNameMap.put("PaintyPaint1", "PAINP___.TTF");
        fileNameMap.put("Roboto-BlackItalic", "Roboto-BlackItalic.ttf");
        fileNameMap.put("DancingScript-Regular", "DancingScript-Regular.ttf");
        fileNameMap.put("HomemadeApple", "HomemadeApple.ttf");
        fileNameMap.put("FormalScript", "FormalScript.otf");
        fileNameMap.put("Oregano-Italic", "Oregano-Italic.ttf");
        fileNameMap.put("NothingYouCouldDo", "NothingYouCouldDo.ttf");
        fileNameMap.put("JannScript", "jannscript.otf");
        fileNameMap.put("akabara-cinderella", "akabara-cinderella.ttf");
        fileNameMap.put("Bakudai-Regular", "Bakudai-Regular.ttf");
        fileNameMap.put("CP-Font", "CP Font.ttf");
        fileNameMap.put("GenJyuuGothic-Normal", "GenJyuuGothic-Normal.ttf");
        fileNameMap.put("kurobara-cinderella", "kurobara-cinderella.ttf");
        fileNameMap.put("mplus-1c-regular", "mplus-1c-regular.ttf");
        fileNameMap.put("NaikaiFont-Regular", "NaikaiFont-Regular.ttf");
        fileNameMap.put("Resource-Han-Rounded-CN-Regular", "ResourceHanRoundedCN-Regular.ttf");
        fileNameMap.put("Unifont", "Unifont.ttf");
        fileNameMap.put("HanWang-SinSongThin-Gb5", "wts55.ttf");
        fileNameMap.put("YuPearl-Regular", "YuPearl-Regular.ttf");
        fileNameMap.put("AlegreyaSansSC-Medium", "AlegreyaSansSC-Medium.ttf");
        fileNameMap.put("Caveat-Bold", "Caveat-Bold.ttf");
        fileNameMap.put("IBMPlexSans-Medium", "IBMPlexSans-Medium.ttf");
        fileNameMap.put("MarckScript-Regular", "MarckScript-Regular.ttf");
        fileNameMap.put("Merriweather-Bold", "Merriweather-Bold.ttf");
        fileNameMap.put("Neucha", "Neucha.ttf");
        fileNameMap.put("OldStandardTT-Bold", "OldStandard-Bold.ttf");
        fileNameMap.put("OldStandardTT-Regular", "OldStandardTT-Regular.ttf");
        fileNameMap.put("OldStandardTT-Italic", "OldStandardTT-Italic.ttf");
        fileNameMap.put("Pacifico-Regular", "Pacifico-Regular.ttf");
        fileNameMap.put("PressStart2P-Regular", "PressStart2P-Regular.ttf");
        fileNameMap.put("PTMono-Regular", "PTM55FT.ttf");
        fileNameMap.put("Rubik-Regular", "Rubik-Regular.ttf");
        fileNameMap.put("SourceSansPro-Bold", "SourceSansPro-Bold.ttf");
        fileNameMap.put("Tinos-Bold", "Tinos-Bold.ttf");
        fileNameMap.put("Underdog-Regular", "Underdog-Regular.ttf");
        fileNameMap.put("Vollkorn-Italic", "Vollkorn-Italic.ttf");
        fileNameMap.put("Amiri-Regular", "Amiri-Regular.ttf");
        fileNameMap.put("Cairo-Regular", "Cairo-Regular.ttf");
        fileNameMap.put("Changa-Regular", "Changa-Regular.ttf");
        fileNameMap.put("ElMessiri-Regular", "ElMessiri-Regular.ttf");
        fileNameMap.put("Harmattan-Regular", "Harmattan-Regular.ttf");
        fileNameMap.put("Lalezar-Regular", "Lalezar-Regular.ttf");
        fileNameMap.put("Lateef", "Lateef-Regular.ttf");
        fileNameMap.put("MarkaziText-Regular", "MarkaziText-Regular.ttf");
        fileNameMap.put("Mirza-Regular", "Mirza-Regular.ttf");
        fileNameMap.put("Tajawal-Regular", "Tajawal-Regular.ttf");
        fileNameMap.put("IPAexGothic", "ipaexg.ttf");
        fileNameMap.put("KosugiMaru-Regular", "KosugiMaru-Regular.ttf");
        fileNameMap.put("Corporate-Mincho", "logotypejp_corpmin.ttf");
        fileNameMap.put("RoundedMplus1c-Medium", "MPLUSRounded1c-Medium.ttf");
        fileNameMap.put("PopRumCute", "PopRumCute.otf");
        fileNameMap.put("SetoFont-SP", "sp-setofont.ttf");
        fileNameMap.put("Charm-Bold", "Charm-Bold.ttf");
        fileNameMap.put("Charmonman-Regular", "Charmonman-Regular.ttf");
        fileNameMap.put("Fahkwang-Regular", "Fahkwang-Regular.ttf");
        fileNameMap.put("Itim-Regular", "Itim-Regular.ttf");
        fileNameMap.put("Kanit-Regular", "Kanit-Regular.ttf");
        fileNameMap.put("Mali-ExtraLight", "Mali-ExtraLight.ttf");
        fileNameMap.put("Sriracha-Regular", "Sriracha-Regular.ttf");
        fileNameMap.put("INgaan", "INgaan.ttf");
        fileNameMap.put("NotoSansTC-Black", "NotoSansTC-Black.otf");
        fileNameMap.put("NotoSansTC-Medium", "NotoSansTC-Medium.otf");
        fileNameMap.put("taiwan", "taiwan.ttf");
        fileNameMap.put("MaShanZheng-Regular", "MaShanZheng-Regular.ttf");
        fileNameMap.put("SourceHanSansCN-Regular", "思源黑体CN 常规.otf");
        fileNameMap.put("Champignon", "Champignon.ttf");
        fileNameMap.put("GlowSansTC-Wide-Regular", "GlowSansTC-Wide-Regular.otf");
        fileNameMap.put("LongCang-Regular", "LongCang-Regular.ttf");
        fileNameMap.put("jiangxizhuokai-Regular", "江西拙楷2.0.ttf");
        fileNameMap.put("HtWang-BoldRound-DoubleHollow", "王汉宗粗圆体双空.ttf");
        fileNameMap.put("CarbonBl-Regular", "carbon bl.ttf");
        fileNameMap.put("Hanzi-Pinyin-Font", "汉字拼音体_猫啃网.ttf");
        fileNameMap.put("MotoyaLMaru-W3-90ms-RKSJ-H", "小衫圆体.ttf");
        fileNameMap.put("huxiaobo-gdh", "站酷高端黑.ttf");
        fileNameMap.put("YouYuan", "SIMYOU.TTF");
        fileNameMap.put("HappyZcool-2016", "站酷快乐体2016修订版_0.ttf");
        fileNameMap.put("SourceHanSerifCN-Bold", "SourceHanSerifCN-Bold.otf");
        fileNameMap.put("TW-MOE-Std-Kai", "台湾教育部标准楷书.ttf");
        fileNameMap.put("SetoFont", "濑户字体_猫啃网.ttf");
        fileNameMap.put("HarlowSolid", "HARLOWSI.TTF");
        fileNameMap.put("PangMenZhengDao", "庞门正道标题体2.0增强版.ttf");
        fileNameMap.put("STZhongsong", "STZHONGS.TTF");
        fileNameMap.put("GyiestOld", "GyiestOld.ttf");
        fileNameMap.put("UnifontMedium", "Unifont点阵黑13.0.01.ttf");
        fileNameMap.put("SourceHanSansCN-Bold", "思源黑体CN 粗体.otf");
        fileNameMap.put("SourceHanSansCN-Medium", "思源黑体SourceHanSansCN-Medium.otf");
        fileNameMap.put("JannScript-Bold", "jannscript-bold.otf");
        fileNameMap.put("zcoolwenyiti", "站酷文艺体.ttf");
        fileNameMap.put("I.PenCrane-B", "刻石录钢笔鹤体.ttf");
        fileNameMap.put("I.Ngaan", "I.Ngaan.ttf");
        fileNameMap.put("ZCOOLXiaoWei-Regular", "ZCOOLXiaoWei-Regular.ttf");
        fileNameMap.put("WenQuanYiZenHeiMono", "文泉驿等宽正黑.ttf");
        fileNameMap.put("ZCOOLQingKeHuangYou-Regular", "ZCOOLQingKeHuangYou-Regular.ttf");
        fileNameMap.put("dejima-tsu3", "同文新字典体.ttf");
        fileNameMap.put("SourceHanSansCN-Light", "思源黑体CN 细体.otf");
        fileNameMap.put("SourceHanSerifCNforDisplay", "思源屏显臻宋.ttf");
        fileNameMap.put("baotuxiaobaiti", "包图小白体.ttf");
        fileNameMap.put("JasonWriting1", "清松手寫體01_猫啃网.ttf");
        fileNameMap.put("ZhiMangXing-Regular", "钟齐志莽行书.ttf");
        fileNameMap.put("07TetsubinGothic", "07TetsubinGothic.otf");

        // A plain name-to-file block. Several keys further down point back at files used here, so
        // one file can be reached by more than one spelling.
        fileNameMap.put("SourceHanSerifCN-Regular", "SourceHanSerifCN-Regular.otf");
        fileNameMap.put("851CHIKARA-DZUYOKU-KANA-A", "851马克笔手写体_猫啃网.ttf");
        fileNameMap.put("851MkPOP", "851麻花POP体_猫啃网.ttf");
        fileNameMap.put("LiuJianMaoCao-Regular", "钟齐流江毛草.ttf");
        fileNameMap.put("Chogokuboso-Gothic", "超极细字型_猫啃网.ttf");
        fileNameMap.put("07NikumaruFont", "胖胖猪肉体_猫啃网.otf");
        fileNameMap.put("851Gkktt", "851电机文字体_猫啃网.ttf");

        // Some keys below differ only in spelling from one another yet map to the same file. That
        // lets callers using either form share one cached Typeface in loadTypeface.
        fileNameMap.put("Baskervville-Regular", "Baskervville-Regular.ttf");
        fileNameMap.put("Italianno-Regular", "Italianno-Regular.ttf");
        fileNameMap.put("HanaMinA", "HanaMinA.ttf");
        fileNameMap.put("SoukouMincho", "SoukouMincho.ttf");
        fileNameMap.put("Cormorant Garamond", "CormorantGaramond-Regular.ttf");
        fileNameMap.put("UrbanJungleDEMO", "UrbanJungleDEMO.otf");
        fileNameMap.put("Dancing Script bold", "DancingScript-Regular.ttf");
        fileNameMap.put("Chakra Petch_Bold Italic", "ChakraPetch-BoldItalic.ttf");
        fileNameMap.put("Chakra Petch_Bold", "ChakraPetch-Bold.ttf");
        fileNameMap.put("GoudyBookletter1911-Regular", "GoudyBookletter1911-Regular.ttf");
        fileNameMap.put("GoudyBookletter1911", "GoudyBookletter1911-Regular.ttf");
        fileNameMap.put("IMFellDWPicaSC-Regular", "IMFellDWPicaSC-Regular.ttf");
        fileNameMap.put("IMFellEnglishSC-Regular", "IMFellEnglishSC-Regular.ttf");
        fileNameMap.put("Kadwa-Bold", "Kadwa-Bold.ttf");
        fileNameMap.put("Kadwa-Regular", "Kadwa-Regular.ttf");
        fileNameMap.put("Kameron-Bold", "Kameron-Bold.ttf");
        fileNameMap.put("Kameron-Regular", "Kameron-Regular.ttf");
        fileNameMap.put("Kreon-Regular", "Kreon-Regular.ttf");
        fileNameMap.put("Kreon-SemiBold", "Kreon-SemiBold.ttf");
        fileNameMap.put("LindenHill-Italic", "LindenHill-Italic.ttf");
        fileNameMap.put("LindenHill-Regular", "LindenHill-Regular.ttf");
        fileNameMap.put("Lora-Italic", "Lora-Italic.ttf");
        fileNameMap.put("Lora-Regular", "Lora-Regular.ttf");
        fileNameMap.put("Lora-SemiBold", "Lora-SemiBold.ttf");
        fileNameMap.put("Lora-SemiBoldItalic", "Lora-SemiBoldItalic.ttf");
        fileNameMap.put("Manuale-Italic", "Manuale-Italic.ttf");
        fileNameMap.put("Manuale-Regular", "Manuale-Regular.ttf");
        fileNameMap.put("Manuale-SemiBold", "Manuale-SemiBold.ttf");
        fileNameMap.put("Manuale-SemiBoldItalic", "Manuale-SemiBoldItalic.ttf");
        fileNameMap.put("NotoSerif-Italic", "NotoSerif-Italic.ttf");
        fileNameMap.put("NotoSerif-Regular", "NotoSerif-Regular.ttf");
        fileNameMap.put("NotoSerif-SemiBold", "NotoSerif-Bold.ttf");
        fileNameMap.put("NotoSerif-SemiBoldItalic", "NotoSerif-BoldItalic.ttf");
        fileNameMap.put("RobotoSlab-Regular", "RobotoSlab-Regular.ttf");
        fileNameMap.put("RobotoSlab-SemiBold", "RobotoSlab-SemiBold.ttf");
        fileNameMap.put("ScopeOne-Regular", "ScopeOne-Regular.ttf");
        fileNameMap.put("Slabo27px-Regular", "Slabo27px-Regular.ttf");
        fileNameMap.put("Solway-Medium", "Solway-Medium.ttf");
        fileNameMap.put("Solway-Regular", "Solway-Regular.ttf");
        fileNameMap.put("Spectral-Bold", "Spectral-Bold.ttf");
        fileNameMap.put("Spectral-Regular", "Spectral-Regular.ttf");

        // Weight and style variants each need their own key, because the lookup is an exact match
        // and there is no rule that derives a bold or italic file from a regular name.
        fileNameMap.put("JosefinSans-Regular", "JosefinSans-Regular.ttf");
        fileNameMap.put("JosefinSans-SemiBold", "JosefinSans-SemiBold.ttf");
        fileNameMap.put("JosefinSans-Italic", "JosefinSans-Italic.ttf");
        fileNameMap.put("JosefinSans-SemiBoldItalic", "JosefinSans-SemiBoldItalic.ttf");
        fileNameMap.put("Raleway-Regular", "Raleway-Regular.ttf");
        fileNameMap.put("Raleway-SemiBold", "Raleway-SemiBold.ttf");
        fileNameMap.put("Raleway-Italic", "Raleway-Italic.ttf");
        fileNameMap.put("Raleway-SemiBoldItalic", "Raleway-SemiBoldItalic.ttf");
        fileNameMap.put("Arimo-Regular", "Arimo-Regular.ttf");
        fileNameMap.put("Karla-Regular", "Karla-Regular.ttf");
        fileNameMap.put("KulimPark-Regular", "KulimPark-Regular.ttf");
        fileNameMap.put("OpenSans-Regular", "OpenSans-Regular.ttf");
        fileNameMap.put("Tomorrow-Regular", "Tomorrow-Regular.ttf");
        fileNameMap.put("OpenSansCondensed-Regular", "OpenSansCondensed-Regular.ttf");
        fileNameMap.put("Chathura", "Chathura-Regular.ttf");
        fileNameMap.put("Chathura-Regular", "Chathura-Regular.ttf");
        fileNameMap.put("SulphurPoint-Regular", "SulphurPoint-Regular.ttf");
        fileNameMap.put("Arimo-BoldItalic", "Arimo-BoldItalic.ttf");
        fileNameMap.put("Arimo-Italic", "Arimo-Italic.ttf");
        fileNameMap.put("Arimo-Bold", "Arimo-Bold.ttf");
        fileNameMap.put("Karla-Bold", "Karla-Bold.ttf");
        fileNameMap.put("Karla-BoldItalic", "Karla-BoldItalic.ttf");
        fileNameMap.put("Karla-Italic", "Karla-Italic.ttf");
        fileNameMap.put("KulimPark-SemiBold", "KulimPark-SemiBold.ttf");
        fileNameMap.put("KulimPark-SemiBoldItalic", "KulimPark-SemiBoldItalic.ttf");
        fileNameMap.put("KulimPark-Italic", "KulimPark-Italic.ttf");
        fileNameMap.put("OpenSans-Bold", "OpenSans-Bold.ttf");
        fileNameMap.put("OpenSans-ExtraBold", "OpenSans-ExtraBold.ttf");
        fileNameMap.put("OpenSans-SemiBold", "OpenSans-SemiBold.ttf");
        fileNameMap.put("OpenSans-SemiBoldItalic", "OpenSans-SemiBoldItalic.ttf");
        fileNameMap.put("OpenSans-Italic", "OpenSans-Italic.ttf");
        fileNameMap.put("Tomorrow-Medium", "Tomorrow-Medium.ttf");
        fileNameMap.put("Tomorrow-MediumItalic", "Tomorrow-MediumItalic.ttf");
        fileNameMap.put("Tomorrow-Italic", "Tomorrow-Italic.ttf");
        fileNameMap.put("OpenSansCondensed-Light", "OpenSansCondensed-Light.ttf");
        fileNameMap.put("OpenSansCondensed-Bold", "OpenSansCondensed-Bold.ttf");
        fileNameMap.put("OpenSansCondensed-LightItalic", "OpenSansCondensed-LightItalic.ttf");
        fileNameMap.put("Chathura-ExtraBold", "Chathura-ExtraBold.ttf");
        fileNameMap.put("SulphurPoint-Bold", "SulphurPoint-Bold.ttf");

        // Another block of name-to-file pairs. Most keys here equal their file name without the
        // extension.
        fileNameMap.put("Ruluko-Regular", "Ruluko-Regular.ttf");
        fileNameMap.put("JuliusSansOne-Regular", "JuliusSansOne-Regular.ttf");
        fileNameMap.put("KiteOne-Regular", "KiteOne-Regular.ttf");
        fileNameMap.put("Galdeano-Regular", "Galdeano-Regular.ttf");
        fileNameMap.put("Abel-Regular", "Abel-Regular.ttf");
        fileNameMap.put("ArchitectsDaughter-Regular", "ArchitectsDaughter-Regular.ttf");
        fileNameMap.put("DawningofaNewDay-Regular", "DawningofaNewDay-Regular.ttf");
        fileNameMap.put("Delius-Regular", "Delius-Regular.ttf");
        fileNameMap.put("PatrickHand-Regular", "PatrickHand-Regular.ttf");
        fileNameMap.put("PatrickHandSC-Regular", "PatrickHandSC-Regular.ttf");
        fileNameMap.put("PermanentMarker-Regular", "PermanentMarker-Regular.ttf");
        fileNameMap.put("PinyonScript-Regular", "PinyonScript-Regular.ttf");
        fileNameMap.put("Sacramento-Regular", "Sacramento-Regular.ttf");
        fileNameMap.put("Caveat-Regular", "Caveat-Regular.ttf");
        fileNameMap.put("DancingScript-Bold", "DancingScript-Bold.ttf");
        fileNameMap.put("BalooPaaji2-Regular", "BalooPaaji2-Regular.ttf");
        fileNameMap.put("BalooPaaji2-SemiBold", "BalooPaaji2-SemiBold.ttf");
        fileNameMap.put("Overlock-Regular", "Overlock-Regular.ttf");
        fileNameMap.put("Overlock-Bold", "Overlock-Bold.ttf");
        fileNameMap.put("Overlock-BoldItalic", "Overlock-BoldItalic.ttf");
        fileNameMap.put("Overlock-Italic", "Overlock-Italic.ttf");
        fileNameMap.put("CabinSketch-Regular", "CabinSketch-Regular.ttf");
        fileNameMap.put("CabinSketch-Bold", "CabinSketch-Bold.ttf");
        fileNameMap.put("ChakraPetch-Regular", "ChakraPetch-Regular.ttf");
        fileNameMap.put("ChakraPetch-SemiBold", "ChakraPetch-SemiBold.ttf");
        fileNameMap.put("Comfortaa-Regular", "Comfortaa-Regular.ttf");
        fileNameMap.put("Comfortaa-Bold", "Comfortaa-Bold.ttf");
        fileNameMap.put("FrederickatheGreat-Regular", "FrederickatheGreat-Regular.ttf");
        fileNameMap.put("LondrinaOutline-Regular", "LondrinaOutline-Regular.ttf");
        fileNameMap.put("Monoton-Regular", "Monoton-Regular.ttf");
        fileNameMap.put("NixieOne-Regular", "NixieOne-Regular.ttf");
        fileNameMap.put("Nosifer-Regular", "Nosifer-Regular.ttf");
        fileNameMap.put("RibeyeMarrow-Regular", "RibeyeMarrow-Regular.ttf");
        fileNameMap.put("SirinStencil-Regular", "SirinStencil-Regular.ttf");
        fileNameMap.put("Staatliches-Regular", "Staatliches-Regular.ttf");
        fileNameMap.put("UnifrakturMaguntia-Regular", "UnifrakturMaguntia-Regular.ttf");

        // These bold keys use the same files that earlier SemiBold keys already point to, so both
        // names load one Typeface.
        fileNameMap.put("NotoSerif-Bold", "NotoSerif-Bold.ttf");
        fileNameMap.put("NotoSerif-BoldItalic", "NotoSerif-BoldItalic.ttf");
        fileNameMap.put("IM_Fell_English_SC", "IM_Fell_English_SC.ttf");

        // Style variants of one family, each mapped to its own file.
        fileNameMap.put("Mali-Regular", "Mali-Regular.ttf");
        fileNameMap.put("Mali-SemiBold", "Mali-SemiBold.ttf");
        fileNameMap.put("Mali-SemiBoldItalic", "Mali-SemiBoldItalic.ttf");
        fileNameMap.put("Mali-Italic", "Mali-Italic.ttf");

        // Short and suffixed spellings of one font both map to a single file, so either form
        // resolves.
        fileNameMap.put("HennyPenny-Regular", "HennyPenny-Regular.ttf");
        fileNameMap.put("HennyPenny", "HennyPenny-Regular.ttf");
        fileNameMap.put("Flavors-Regular", "Flavors-Regular.ttf");
        fileNameMap.put("AmaticSC-Bold", "AmaticSC-Bold.ttf");
        fileNameMap.put("AmaticSC-Regular", "AmaticSC-Regular.ttf");
        fileNameMap.put("HemiHeadRg-BoldItalic", "hemi head bd it.ttf");
        fileNameMap.put("Yesteryear-Regular", "Yesteryear-Regular.ttf");
        fileNameMap.put("Ubuntu-Regular", "Ubuntu-Regular.ttf");
        fileNameMap.put("Ubuntu-Bold", "Ubuntu-Bold.ttf");
        fileNameMap.put("Russo One", "RussoOne-Regular.ttf");
        fileNameMap.put("Palanquin Dark", "palab.ttf");
        // This key and the next differ only in the case of one letter. Both are needed because
        // HashMap keys compare exactly, and both lead to the same file.
        fileNameMap.put("Raleway-bold", "Raleway-Bold.ttf");
        fileNameMap.put("Raleway-Bold", "Raleway-Bold.ttf");
        fileNameMap.put("Raleway-Light", "Raleway-Light.ttf");
        fileNameMap.put("Raleway Regular", "Raleway-Regular.ttf");

        // Further name-to-file pairs. A key here may repeat a family name from an earlier block
        // but with a different suffix, which makes it a separate key.
        fileNameMap.put("NothingYouCouldDo-Regular", "NothingYouCouldDo-Regular.ttf");
        fileNameMap.put("BlackChancery-Regular", "BLKCHCRY.TTF");
        fileNameMap.put("Lobster-Regular", "Lobster-Regular.ttf");
        fileNameMap.put("PlayfairDisplaySC-BoldItalic", "PlayfairDisplaySC-BoldItalic.ttf");
        fileNameMap.put("Arizonia-Regular", "Arizonia-Regular.ttf");


        // Spaced or shortened names for files already mapped under other keys above. Each points
        // at the same file name, so a font found under either spelling shares one cached Typeface.
        fileNameMap.put("Budmo", "budmo jiggler.ttf");
        fileNameMap.put("Chau Philomene One", "ChauPhilomeneOne-Regular.ttf");
        fileNameMap.put("Chisel Mark", "Chisel-Mark.ttf");
        fileNameMap.put("Vivaldi", "VIVALDII.TTF");
        fileNameMap.put("Emilys Candy", "EmilysCandy-Regular.ttf");
        fileNameMap.put("DENNE | Sketchy", "DENNE-SKETCHY.ttf");
        fileNameMap.put("Spirax", "Spirax-Regular.ttf");
        fileNameMap.put("Angeline Vintage", "Angeline Vintage_Demo.ttf");
        fileNameMap.put("MisterEarl BT", "TT1221M.TTF");
        fileNameMap.put("Playball", "Playball.ttf");
        fileNameMap.put("Ostrich Sans Inline", "OstrichSansInline-Regular.otf");
        fileNameMap.put("Edo SZ", "edosz.ttf");
        fileNameMap.put("TT Masters DEMO Black", "TT Masters DEMO Black.otf");
        fileNameMap.put("Caledo", "caledo_bold-webfont.ttf");
        fileNameMap.put("Comic Neue Angular", "ComicNeue-Angular-Regular.otf");
        fileNameMap.put("Glamor", "Glamor-Regular.ttf");
        fileNameMap.put("Oregano", "Oregano-Regular.ttf");
        fileNameMap.put("Lemon Tuesday", "Lemon Tuesday.otf");
        fileNameMap.put("One Stroke Script LET", "75749__.TTF");
        fileNameMap.put("Ave Fedan PERSONAL USE ONLY", "AveFedan_PERSONAL_USE.ttf");
        fileNameMap.put("Dancing Script", "DancingScript-Regular.ttf");
        fileNameMap.put("Homemade Apple", "HomemadeApple.ttf");
        fileNameMap.put("B612-Regular", "B612-Regular.ttf");

        fileNameMap.put("AlexBrush-Regular", "AlexBrush-Regular.ttf");
        fileNameMap.put("IM_FELL_DW_Pica_SC", "IMFellDWPicaSC-Regular.ttf");


        // Keys that equal their values let a file name be passed as a font name. The result is the
        // same string the fallback in resolveFontFileName would return, but the entry is part of
        // the table, so a JSON override can redirect it.
        fileNameMap.put("akabara-cinderella.ttf", "akabara-cinderella.ttf");
        fileNameMap.put("Bakudai-Regular.ttf", "Bakudai-Regular.ttf");
        fileNameMap.put("CP Font.ttf", "CP Font.ttf");
        fileNameMap.put("GenJyuuGothic-Normal.ttf", "GenJyuuGothic-Normal.ttf");
        fileNameMap.put("kurobara-cinderella.ttf", "kurobara-cinderella.ttf");
        fileNameMap.put("mplus-1c-regular.ttf", "mplus-1c-regular.ttf");
        fileNameMap.put("NaikaiFont-Regular.ttf", "NaikaiFont-Regular.ttf");
        fileNameMap.put("ResourceHanRoundedCN-Regular.ttf", "ResourceHanRoundedCN-Regular.ttf");
        fileNameMap.put("Unifont.ttf", "Unifont.ttf");
        fileNameMap.put("wts55.ttf", "wts55.ttf");
        fileNameMap.put("YuPearl-Regular.ttf", "YuPearl-Regular.ttf");


        // More identity pairs of the same kind: the caller's file name comes back unchanged unless
        // the JSON config replaces it.
        fileNameMap.put("AlegreyaSansSC-Medium.ttf", "AlegreyaSansSC-Medium.ttf");
        fileNameMap.put("Caveat-Bold.ttf", "Caveat-Bold.ttf");
        fileNameMap.put("IBMPlexSans-Medium.ttf", "IBMPlexSans-Medium.ttf");
        fileNameMap.put("MarckScript-Regular.ttf", "MarckScript-Regular.ttf");
        fileNameMap.put("Merriweather-Bold.ttf", "Merriweather-Bold.ttf");
        fileNameMap.put("Neucha.ttf", "Neucha.ttf");
        fileNameMap.put("OldStandard-Bold.ttf", "OldStandard-Bold.ttf");
        fileNameMap.put("Pacifico-Regular.ttf", "Pacifico-Regular.ttf");
        fileNameMap.put("PressStart2P-Regular.ttf", "PressStart2P-Regular.ttf");
        fileNameMap.put("PTM55FT.ttf", "PTM55FT.ttf");
        fileNameMap.put("Rubik-Regular.ttf", "Rubik-Regular.ttf");
        fileNameMap.put("SourceSansPro-Bold.ttf", "SourceSansPro-Bold.ttf");
        fileNameMap.put("Tinos-Bold.ttf", "Tinos-Bold.ttf");
        fileNameMap.put("Underdog-Regular.ttf", "Underdog-Regular.ttf");
        fileNameMap.put("Vollkorn-Italic.ttf", "Vollkorn-Italic.ttf");

        // Identity pairs for the file names mapped by name earlier, so both the name and the file
        // name resolve.
        fileNameMap.put("Amiri-Regular.ttf", "Amiri-Regular.ttf");
        fileNameMap.put("Cairo-Regular.ttf", "Cairo-Regular.ttf");
        fileNameMap.put("Changa-Regular.ttf", "Changa-Regular.ttf");
        fileNameMap.put("ElMessiri-Regular.ttf", "ElMessiri-Regular.ttf");
        fileNameMap.put("Harmattan-Regular.ttf", "Harmattan-Regular.ttf");
        fileNameMap.put("Lalezar-Regular.ttf", "Lalezar-Regular.ttf");
        fileNameMap.put("Lateef-Regular.ttf", "Lateef-Regular.ttf");
        fileNameMap.put("MarkaziText-Regular.ttf", "MarkaziText-Regular.ttf");
        fileNameMap.put("Mirza-Regular.ttf", "Mirza-Regular.ttf");
        fileNameMap.put("Tajawal-Regular.ttf", "Tajawal-Regular.ttf");


        // Identity pairs again. Extensions differ between entries, and the value is always copied
        // exactly, including its extension.
        fileNameMap.put("ipaexg.ttf", "ipaexg.ttf");
        fileNameMap.put("KosugiMaru-Regular.ttf", "KosugiMaru-Regular.ttf");
        fileNameMap.put("logotypejp_corpmin.ttf", "logotypejp_corpmin.ttf");
        fileNameMap.put("MPLUSRounded1c-Medium.ttf", "MPLUSRounded1c-Medium.ttf");
        fileNameMap.put("PopRumCute.otf", "PopRumCute.otf");
        fileNameMap.put("sp-setofont.ttf", "sp-setofont.ttf");

        // Identity pairs; a caller that already holds a file name gets it back unchanged.
        fileNameMap.put("Charm-Bold.ttf", "Charm-Bold.ttf");
        fileNameMap.put("Charmonman-Regular.ttf", "Charmonman-Regular.ttf");
        fileNameMap.put("Fahkwang-Regular.ttf", "Fahkwang-Regular.ttf");
        fileNameMap.put("Itim-Regular.ttf", "Itim-Regular.ttf");
        fileNameMap.put("Kanit-Regular.ttf", "Kanit-Regular.ttf");
        fileNameMap.put("Mali-ExtraLight.ttf", "Mali-ExtraLight.ttf");
        fileNameMap.put("Sriracha-Regular.ttf", "Sriracha-Regular.ttf");

        // Last identity block. These cover file names whose name keys appear in the built-in table
        // above.
        fileNameMap.put("INgaan.ttf", "INgaan.ttf");
        fileNameMap.put("NotoSansTC-Black.otf", "NotoSansTC-Black.otf");
        fileNameMap.put("NotoSansTC-Medium.otf", "NotoSansTC-Medium.otf");
        fileNameMap.put("taiwan.ttf", "taiwan.ttf");

        // A mixed block: some keys use an underscore or a space where other keys use a hyphen, and
        // each such spelling is its own entry pointing at the shared file.
        fileNameMap.put("B612-Bold.ttf", "B612-Bold.ttf");
        fileNameMap.put("Allura_Regular", "Allura-Regular.ttf");
        fileNameMap.put("Special Elite_Regular", "SpecialElite-Regular.ttf");
        fileNameMap.put("MrsSaintDelafield-Regular", "MrsSaintDelafield-Regular.ttf");
        fileNameMap.put("SpecialElite", "SpecialElite-Regular.ttf");
        fileNameMap.put("Almendra", "Almendra-Regular.ttf");
        fileNameMap.put("Almendra-Bold", "Almendra-Bold.ttf");
        fileNameMap.put("BeVietnam-Regular", "BeVietnam-Regular.ttf");
        fileNameMap.put("ExpletusSans", "ExpletusSans-Regular.ttf");
        fileNameMap.put("Cardo-Regular", "Cardo-Regular.ttf");
        fileNameMap.put("Raleway-ExtraBold", "Raleway-ExtraBold.ttf");
        fileNameMap.put("AdventPro-Regular", "AdventPro-Regular.ttf");
        fileNameMap.put("IM_FELL_English_SC", "IMFellEnglishSC-Regular.ttf");
        fileNameMap.put("BebasNeue-Regular", "BebasNeue-Regular.ttf");
        fileNameMap.put("Kalam-Regular", "Kalam-Regular.ttf");
        fileNameMap.put("ExpletusSans-Medium", "ExpletusSans-Medium.ttf");
        fileNameMap.put("BerkshireSwash-Regular", "BerkshireSwash-Regular.ttf");
        fileNameMap.put("Cardo-Bold", "Cardo-Bold.ttf");
        fileNameMap.put("AdventPro-Medium", "AdventPro-Medium.ttf");
        fileNameMap.put("Snippet", "Snippet-Regular.ttf");
        fileNameMap.put("BeVietnam-Thin", "BeVietnam-Thin.ttf");
        fileNameMap.put("Kanit-Black", "Kanit-Black.ttf");

        // Here the file names bear no direct relation to the keys, so these names resolve
        // correctly only through this table.
        fileNameMap.put("GillSansMT-Condensed", "GILC____.TTF");
        fileNameMap.put("GillSansMT-Bold", "GILB____.TTF");
        fileNameMap.put("GillSansMT-Italic", "GILI____.TTF");
        fileNameMap.put("GillSansMT-BoldItalic", "GILBI___.TTF");
        fileNameMap.put("GillSansMT-ExtraCondensedBold", "GLSNECB.TTF");
        fileNameMap.put("JosefinSans-Bold", "JosefinSans-Bold.ttf");
        fileNameMap.put("Ubuntu-BoldItalic", "Ubuntu-BoldItalic.ttf");
        fileNameMap.put("DawningofaNewDay", "DawningofaNewDay-Regular.ttf");
        fileNameMap.put("HomemadeApple-Regular", "HomemadeApple-Regular.ttf");
        fileNameMap.put("ClickerScript-Regular", "ClickerScript-Regular.ttf");
        fileNameMap.put("Allura-Regular", "Allura-Regular.ttf");

        // A key without a suffix and one with a suffix can both point to one file, as with the
        // pair of keys naming the same family here and earlier.
        fileNameMap.put("Dynalight-Regular", "Dynalight-Regular.ttf");
        fileNameMap.put("UnifrakturMaguntia", "UnifrakturMaguntia-Regular.ttf");
        fileNameMap.put("Orbitron-Regular", "Orbitron-Regular.ttf");
        fileNameMap.put("Almendra-Regular", "Almendra-Regular.ttf");
        fileNameMap.put("Almendra-Italic", "Almendra-Italic.ttf");
        fileNameMap.put("Almendra-BoldItalic", "Almendra-BoldItalic.ttf");

        // Further one-off pairs; one value uses the otf extension, and the value is handed on
        // unchanged.
        fileNameMap.put("VT323-Regular", "VT323-Regular.ttf");
        fileNameMap.put("ExpletusSans-MediumItalic", "ExpletusSans-MediumItalic.ttf");
        fileNameMap.put("BalooDa2-Medium", "BalooDa2-Medium.ttf");
        fileNameMap.put("ACaslonPro-Regular", "ACaslonPro-Regular.otf");


        // A block of spaced and unspaced spellings, such as "A B" and "AB", that mostly share a
        // file. This lets a name match whether or not its spaces were kept.
        fileNameMap.put("Arial", "arial.ttf");
        fileNameMap.put("ArialMT", "arial.ttf");
        fileNameMap.put("Arial-BoldMT", "arialbd.ttf");
        fileNameMap.put("ArialNarrow-BoldItalic", "ARIALNBI_0.TTF");
        fileNameMap.put("ArialRoundedMTBold", "ARLRDBD_0.TTF");
        fileNameMap.put("Arial Rounded MT Bold", "ARLRDBD_0.TTF");
        fileNameMap.put("Arial-Black", "ariblk.ttf");
        fileNameMap.put("Bahnschrift", "bahnschrift.ttf");
        fileNameMap.put("BaskOldFace", "BASKVILL.TTF");
        fileNameMap.put("Baskerville Old Face", "BASKVILL.TTF");
        fileNameMap.put("BernardMT-Condensed", "BERNHC.TTF");
        fileNameMap.put("Cambria", "cambria.ttf");
        fileNameMap.put("Calisto MT", "CALIST.TTF");
        fileNameMap.put("CalistoMT", "CALIST.TTF");
        fileNameMap.put("Cambria-Bold", "cambriab.ttf");
        fileNameMap.put("Castellar", "CASTELAR.TTF");
        fileNameMap.put("ChaparralPro-LightIt", "ChaparralPro-LightIt.otf");
        fileNameMap.put("Comic Sans MS", "comic.ttf");
        fileNameMap.put("ComicSansMS", "comic.ttf");
        fileNameMap.put("ComicSansMS-Bold", "comicbd.ttf");
        fileNameMap.put("ECCENTRICSTD", "ECCENTRICSTD.OTF");
        fileNameMap.put("EccentricStd", "ECCENTRICSTD.OTF");
        fileNameMap.put("Elephant-Regular", "ELEPHNT.TTF");
        fileNameMap.put("Freestyle Script", "FREESCPT.TTF");
        fileNameMap.put("FreestyleScript-Regular", "FREESCPT.TTF");
        fileNameMap.put("FrenchScriptMT", "FRSCRIPT_0.TTF");
        fileNameMap.put("French Script MT", "FRSCRIPT_0.TTF");
        fileNameMap.put("GillSansMT", "GIL_____.TTF");
        fileNameMap.put("Gill Sans MT", "GIL_____.TTF");

        // In this block each spelling is its own key. Where two spellings point at different
        // files, the spelling a caller passes decides which file loads.
        fileNameMap.put("Century Gothic", "GOTHIC_0.TTF");
        fileNameMap.put("CenturyGothic", "GOTHIC_1.TTF");
        fileNameMap.put("CenturyGothic-Bold", "GOTHICB.TTF");
        fileNameMap.put("Harrington", "HARNGTON.TTF");
        fileNameMap.put("HelveticaRounded-BoldCond", "HelveticaRounded-BoldCond.otf");
        fileNameMap.put("HelveticaRoundedLTStd-Bd", "HelveticaRoundedLTStd-Bd.otf");
        fileNameMap.put("Impact", "impact.ttf");
        fileNameMap.put("ImprintMT-Shadow", "IMPRISHA.TTF");
        fileNameMap.put("Ink Free", "Inkfree.ttf");
        fileNameMap.put("InkFree", "Inkfree.ttf");
        fileNameMap.put("EdwardianScriptITC", "ITCEDSCR.TTF");
        fileNameMap.put("JavaneseText", "javatext.ttf");
        fileNameMap.put("Mangal", "mangal.ttf");
        fileNameMap.put("Mangal-Bold", "mangalb.ttf");
        fileNameMap.put("MinionPro-Regular", "MinionPro-Regular.otf");
        fileNameMap.put("Mistral", "MISTRAL.TTF");
        fileNameMap.put("MonotypeCorsiva", "Monotype Corsiva.ttf");
        fileNameMap.put("MV Boli", "mvboli.ttf");
        fileNameMap.put("MVBoli", "mvboli.ttf");
        fileNameMap.put("Myriad Pro", "MyriadPro-Regular.otf");
        fileNameMap.put("MyriadPro-Regular", "MyriadPro-Regular.otf");
        fileNameMap.put("Perpetua", "PER____.TTF");
        fileNameMap.put("Perpetua-Bold", "PERB___.TTF");
        fileNameMap.put("PerpetuaTitlingMT-Light", "PERTILI.TTF");
        fileNameMap.put("Perpetua Titling MT", "PERTILI.TTF");
        fileNameMap.put("CenturySchoolbook-Bold", "SCHLBKB.TTF");
        fileNameMap.put("Segoe Print", "segoepr.ttf");
        fileNameMap.put("SegoePrint", "segoepr.ttf");
        fileNameMap.put("SegoeScript", "segoesc.ttf");
        fileNameMap.put("SitkaSmall", "Sitka.ttc");
        fileNameMap.put("Times New Roman", "times_0.ttf");
        fileNameMap.put("TimesNewRomanPSMT", "times_0.ttf");
        fileNameMap.put("TimesNewRomanPS-BoldMT", "timesbd.ttf");
        fileNameMap.put("UniversCE-Oblique", "Univers CE 55 Oblique.ttf");
        fileNameMap.put("Microsoft YaHei", "weiruanyahei.ttf");
        fileNameMap.put("Lucida Sans", "LSANS.TTF");
        fileNameMap.put("LucidaSans", "LSANS.TTF");
        fileNameMap.put("LucidaSans-Demi", "LSANSD.TTF");
        fileNameMap.put("LucidaConsole", "lucon.ttf");
        fileNameMap.put("Lucida Console", "lucon.ttf");
        fileNameMap.put("LucidaSans-Italic", "LSANSI_0.TTF");
        fileNameMap.put("LucidaBright", "LBRITE_0.TTF");
        fileNameMap.put("Lucida Bright", "LBRITE_0.TTF");


        // Entries from config/font_map.json override the built-in ones
        try {
            // Jackson's TypeReference subclass keeps the generic type HashMap<String, String> that
            // a plain class literal cannot express. That lets readValue build a string-to-string
            // map. The read runs after every built-in put, so JSON values win for shared keys.
            HashMap<String, String> map = JsonUtils.readValue(FileUtils.readText("config/font_map.json"), new TypeReference<HashMap<String, String>>() {
            });
            // Guards against a null result, which would make putAll throw a NullPointerException.
            if (map != null) {
                // Replaces built-in values for keys that appear in the JSON and adds any new keys.
                // No built-in entry is removed.
                fileNameMap.putAll(map);
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or malformed JSON, is printed and swallowed,
            // leaving only the built-in pairs. Because the table is now non-empty, the JSON is not
            // read again for this object, so later changes to it are not seen.
            e.printStackTrace();
        }
    }

}
