// Stand-in for the host platform's client view proxy: actions sent to the client (the stand-in
// prints them) and calls of a control's client-side methods.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
