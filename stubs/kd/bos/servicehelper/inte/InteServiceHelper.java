// Stand-in for the host platform's internationalisation service: every user has the default formats.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }

    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
