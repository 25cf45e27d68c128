// Stand-in for the host platform's print service. The stand-in renders no PDF: the link it gives
// names the page, form and template that would be printed.
package kd.bos.servicehelper;

import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

public final class PrintServiceHelper {
    private PrintServiceHelper() {
    }

    public static String createPdfUrl(String pageId, String formId, String templateId, String fileName, IPrintDataProvider provider) {
        return "print/" + formId + "/" + templateId + "/" + pageId + ".pdf";
    }
}
