package ads;

/**
 * 广告资源ID常量
 */
public final class AdResourceIds {

    /**
     * 广告资源ID
     */
    public static final int adsLayoutId = 2131231447;

}
