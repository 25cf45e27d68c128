// Stand-in for the host platform's plug-in entry of a metadata: a Java class, enabled.
package kd.bos.metadata;

public class Plugin {
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /** The stand-in's plug-ins are Java classes. */
    public String getType() {
        return "java";
    }

    public boolean isEnabled() {
        return true;
    }
}
