package kd.fi.gl.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 点赞: a user likes the maker of a bill of an entity (at most once a day); the likes a user has
 * received are counted. Each like is a gl_fabulous object (user, liker, entity, likedate).
 */
public class GLFabulousOperation {

    private static final String FABULOUS = "gl_fabulous";

    private GLFabulousOperation() {
    }

    /** The current user likes the user for a bill of the entity today. */
    public static void createFabulous(long userId, String entityId) {
        DynamicObject like = BusinessDataServiceHelper.newDynamicObject(FABULOUS);
        like.set("user", userId);
        like.set("liker", ContextUtil.getUserId());
        like.set("entity", entityId);
        like.set("likedate", DateUtils.getDataFormat(TimeServiceHelper.now(), true));
        SaveServiceHelper.save(new DynamicObject[] {like});
    }

    /** Whether the current user has liked the user for a bill of the entity today. */
    public static boolean isThumbUp(long userId, String entityId) {
        Date today = DateUtils.getDataFormat(TimeServiceHelper.now(), true);
        return QueryServiceHelper.exists(FABULOUS, new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("liker", "=", ContextUtil.getUserId()), new QFilter("entity", "=", entityId),
            new QFilter("likedate", ">=", today)});
    }

    /** Whether the current user may like the user now: another user, not liked today. */
    public static boolean isCanThumbUp(long userId, String entityId) {
        return userId != 0L && userId != ContextUtil.getUserId() && !isThumbUp(userId, entityId);
    }

    /**
     * The likes the user has received, for bills of the entity or of any entity (null).
     *
     * @param onlyToday count today's likes only
     * @param everyLike count every like, else each liker once
     */
    public static int getFabulousOne(long userId, String entityId, boolean onlyToday, boolean everyLike) {
        Integer count = getFabulous(Collections.singletonList(userId), entityId, onlyToday, everyLike)
                .get(userId);
        return count == null ? 0 : count;
    }

    /** {@link #getFabulousOne} of each user; a user without likes is left out. */
    public static Map<Long, Integer> getFabulous(Collection<Long> userIds, String entityId, boolean onlyToday,
            boolean everyLike) {
        QFBuilder filters = new QFBuilder().add("user", "in", userIds);
        if (entityId != null) {
            filters.add("entity", "=", entityId);
        }
        if (onlyToday) {
            filters.add("likedate", ">=", DateUtils.getDataFormat(TimeServiceHelper.now(), true));
        }
        Map<Long, Integer> counts = new HashMap<>();
        Set<String> counted = new HashSet<>();
        for (DynamicObject like : QueryServiceHelper.query(FABULOUS, "user,liker", filters.toArray())) {
            long user = like.getLong("user");
            if (everyLike || counted.add(user + "-" + like.getLong("liker"))) {
                counts.merge(user, 1, Integer::sum);
            }
        }
        return counts;
    }
}
