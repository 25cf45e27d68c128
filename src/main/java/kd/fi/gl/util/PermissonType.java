package kd.fi.gl.util;

/**
 * 权限类型: a kind of permission, by the permission item the platform checks for it.
 */
public enum PermissonType {

    /** 查看 */
    VIEW("47150e89000000ac"),
    /** 新增 */
    NEW("47156aff000000ac"),
    /** 引出 */
    EXPORT("0YH1MN9OTQ4J");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
