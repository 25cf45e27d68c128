// Stand-in for the host platform's basedata show parameter: a bill show parameter for basedata.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
