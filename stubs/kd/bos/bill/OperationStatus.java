// Stand-in for the host platform's form status, with its value (0 new, 1 edit, 2 view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
