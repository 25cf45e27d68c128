package kd.fi.gl.cache;

/**
 * 线程缓存键: the keys under which values are kept in the host's thread cache.
 */
public class ThreadCacheKey {

    private ThreadCacheKey() {
    }

    /** The key of an org's account book ids. */
    public static String getAllBookIdKey(long orgId) {
        return "gl_allbookid_" + orgId;
    }
}
