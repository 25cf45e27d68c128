// Stand-in for the host platform's languages: the stand-in speaks the module's own, Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public String getLangTag() {
        return name();
    }
}
