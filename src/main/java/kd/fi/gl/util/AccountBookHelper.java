package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿查询: account books by org and book type, and whether a book is in use.
 */
public class AccountBookHelper {

    private static final AccountBookHelper INSTANCE = new AccountBookHelper();

    private AccountBookHelper() {
    }

    public static AccountBookHelper get() {
        return INSTANCE;
    }

    /**
     * The books of these orgs and book types, by org and book type, with the fields asked for (a
     * reference field gives its id).
     */
    public Map<Key, DynamicObject> queryAcctBooks(Collection<Long> orgIds, Collection<Long> bookTypeIds, String fields) {
        Map<Key, DynamicObject> books = new HashMap<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org,bookstype," + fields,
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bookstype", "in", bookTypeIds)})) {
            books.put(new Key(book.getLong("org"), book.getLong("bookstype")), book);
        }
        return books;
    }

    /** Whether vouchers have been booked in the book. */
    public static boolean checkAccountBookIsRefered(Object bookId) {
        return QueryServiceHelper.exists("gl_voucher", new QFilter[] {new QFilter("book", "=", bookId)});
    }

    /** An org and a book type. */
    public static class Key {

        private final long orgId;
        private final long bookTypeId;

        public Key(long orgId, long bookTypeId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).orgId == orgId && ((Key) o).bookTypeId == bookTypeId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, bookTypeId);
        }
    }
}
