package kd.fi.gl.enums;

/**
 * 期末处理单据的公共字段名: the book type field differs per entity.
 */
public enum FinalProcessCommonFieldKey {

    /** 凭证摊销方案 */
    VOUCHER_AMORT("gl_voucheramortacheme", "accountbooks");

    /** The book type field of the bills not listed */
    private static final String DEFAULT_BOOKS_TYPE = "bookstype";

    private final String entityName;
    private final String booksTypeFieldKey;

    FinalProcessCommonFieldKey(String entityName, String booksTypeFieldKey) {
        this.entityName = entityName;
        this.booksTypeFieldKey = booksTypeFieldKey;
    }

    public static String getBooksTypeFieldKeyByEntityName(String entityName) {
        for (FinalProcessCommonFieldKey key : values()) {
            if (key.entityName.equals(entityName)) {
                return key.booksTypeFieldKey;
            }
        }
        return DEFAULT_BOOKS_TYPE;
    }
}
