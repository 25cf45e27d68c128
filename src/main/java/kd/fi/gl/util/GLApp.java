package kd.fi.gl.util;

/**
 * 总账应用: the names under which the general ledger's resources are found.
 */
public class GLApp {

    public static final GLApp instance = new GLApp();

    private GLApp() {
    }

    /** The resource project of the form plug-ins, for their texts. */
    public String formpluginModule() {
        return "fi-gl-formplugin";
    }
}
