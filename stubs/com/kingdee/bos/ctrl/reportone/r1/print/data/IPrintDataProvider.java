// Stand-in for the host platform's print data provider type: what a print reads its data from.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

public interface IPrintDataProvider {
}
