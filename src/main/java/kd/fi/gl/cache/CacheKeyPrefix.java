package kd.fi.gl.cache;

/**
 * 缓存键前缀: the prefixes of the general ledger's local cache keys.
 */
public enum CacheKeyPrefix {

    /** 凭证编辑: 科目版本替换 */
    GL_ACCOUNT_REPLACE_VOUCHER_EDIT,

    /** 科目版本替换 */
    GL_ACCOUNT_REPLACE,

    /** 核算维度组合替换 */
    GL_ASSGRP_ID_REPLACE
}
