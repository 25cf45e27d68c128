/*
 * Maps the main-book accounting type to the code "1" kept in the book type's accounttype field.
 */
package kd.fi.gl.enums;

/**
 * 账簿类型的核算类型(bd_accountbookstype.accounttype).
 */
public enum AccountBooksType {

    /** 主账簿 */
    MAIN_BOOK("1");

    private final String value;

    AccountBooksType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
