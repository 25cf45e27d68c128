/*
 * Wraps one page cache and records, in a JSON set under VOUCHER_EDIT_CACHEKEYS, every key written
 * through set. releaseCache can then remove all of those keys together. releaseCache also removes
 * a fixed list of voucher edit keys whether or not they were recorded. Each change to the key set
 * reads, changes and rewrites the whole serialized set.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 凭证编辑的缓存管理.
 * <p>
 * 所有凭证编辑的缓存操作都要进行统一管理；便于进行缓存key资源的释放.
 */
public class VoucherEditCacheManager {

    /**
     * 存放凭证编辑缓存key的集合key.
     */
    private static final String VOUCHER_EDIT_CACHEKEYS = "voucher_edit_cachekeys";

    private final IPageCache cache;

    protected VoucherEditCacheManager(IPageCache cache) {
        this.cache = cache;
    }


    private Set<String> getCacheKeys() {
        String cacheValue = cache.get(VOUCHER_EDIT_CACHEKEYS);
        Set<String> cacheKeys;
        // When no set is stored yet, an empty one is written at once, so even a read leaves the
        // key present.
        if (StringUtils.isBlank(cacheValue)) {
            cacheKeys = new HashSet<>();
            cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
        } else {
            cacheKeys = (Set<String>) SerializationUtils.fromJsonString(cacheValue, Set.class);
        }
        return cacheKeys;
    }

    private void addCacheKey(String cacheKey) {
        Set<String> cacheKeys = getCacheKeys();
        cacheKeys.add(cacheKey);
        // The set is written back in full because getCacheKeys returns a deserialized copy.
        cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
    }

    private void removeCacheKey(String cacheKey) {
        Set<String> cacheKeys = getCacheKeys();
        cacheKeys.remove(cacheKey);
        cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
    }


    /**
     * 释放缓存资源.
     */
    protected void releaseCache() {
        // Fixed keys first, then the recorded keys, then the key set itself.
        removeCache();

        // The set is read into memory once, so removing cache entries in the loop does not change
        // the set being iterated.
        Set<String> cacheKeys = getCacheKeys();
        for (String cacheKey : cacheKeys) {
            cache.remove(cacheKey);
        }
        // 最后再移除缓存组的缓存key
        cache.remove(VOUCHER_EDIT_CACHEKEYS);
    }

    private void removeCache() {
        //移除科目计数及调整标识
        cache.remove("cashAcctCount");
        cache.remove("plAcctCount");
        cache.remove("adjustment");
        //移除change字段key
        cache.remove("changefield");
        //移除自动保存标识
        cache.remove("autosave");
        //移除自动保存参数标识
        cache.remove("autosaveargs");
        //移除本币余额cache
        cache.remove("local-bal-key");
        //移除业务汇率
        cache.remove("rateBizdate");
        //移除汇率更新cache
        cache.remove("updateRate");
        //移除是否倒数汇率cache
        cache.remove("isReciprocal_cache");
        //移除手动修改分录行的cache
        cache.remove("entry-field-key");
        //清除个人常用预设
        cache.remove("presetmap");
    }

    protected void removeCache(String cacheKey) {
        // Drops both the value and its record in the key set, so a later releaseCache does not try
        // it again.
        cache.remove(cacheKey);
        removeCacheKey(cacheKey);

    }

    protected String get(String cacheKey) {
        return cache.get(cacheKey);
    }

    protected void set(String cacheKey, String cacheValue) {
        // Values written here are recorded for releaseCache. Keys written straight to the page
        // cache are not recorded and are cleared only if they are in the fixed list.
        cache.put(cacheKey, cacheValue);
        addCacheKey(cacheKey);
    }

}
