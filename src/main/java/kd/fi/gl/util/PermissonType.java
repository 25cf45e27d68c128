package kd.fi.gl.util;

/**
 * 权限类型: a kind of permission, by the permission item the platform checks for it.
 */
public enum PermissonType {

    /** 查看 */
    VIEW("47150e89000000ac");

    private final String permItemId;

    PermissonType(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
