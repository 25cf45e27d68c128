// Stand-in for the host platform's answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
