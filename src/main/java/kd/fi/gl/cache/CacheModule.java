package kd.fi.gl.cache;

/**
 * 缓存模块: the regions of the general ledger's distributed cache.
 */
public enum CacheModule {

    /** 核算体系 */
    accSys,

    /** 账簿 */
    book,

    /** 报表 */
    report
}
