package kd.fi.gl.cache;

/**
 * 缓存键.
 */
public enum CacheKey {

    /** 核算体系主视图的组织账簿类型 */
    ACCSYS_MAINVIEWORGBOOKTYPE,

    /** 核算体系统计视图的组织账簿类型 */
    ACCSYS_STATVIEWORGBOOKTYPE;

    /** The local cache key of a prefix. */
    public static String getCacheKey(CacheKeyPrefix prefix) {
        return "gl_" + prefix.name();
    }
}
