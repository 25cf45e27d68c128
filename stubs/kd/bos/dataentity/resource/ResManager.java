// Stand-in for the host platform's resource texts: a text is its default (the first argument);
// a format's "%1", "%2" ... take the arguments in order.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String s = text;
        for (int i = args.length; i >= 1; i--) {
            s = s.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return s;
    }
}
