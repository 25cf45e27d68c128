// Stand-in for the host platform's type registry: a class by its name.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("type not found: " + className, e);
        }
    }
}
