/*
 * Writes the debit and credit entries of the view's model side by side into one export file and
 * sends it to the browser. exportEntry reads both entries, builds the four column captions, writes
 * one line per index up to the longer entry and lets addSide fill each half, padding the shorter
 * side with empty cells. It then flushes the file under a dated name and downloads its attachment
 * URL. Nothing is written when both entries are empty.
 */
package kd.fi.gl.formplugin.accoutdesignation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.mvc.export.ListExporter;
import kd.bos.url.UrlService;

/**
 * Exports the T-account designation (T型账户指定) as shown: the debit tree (debitentry) beside the
 * credit tree (creditentry), one line per row, each side its account text and amount, the amounts
 * rounded to the head currency's precision. The file goes to the user as a download.
 */
public class AccDesignateExportHelper {
    private static final String[] SIDES = {"debit", "credit"};
    private final IFormView view;

    public AccDesignateExportHelper(IFormView view) {
        this.view = view;
    }

    public void exportEntry() {
        IDataModel model = view.getModel();
        DynamicObjectCollection debit = model.getEntryEntity("debitentry");
        DynamicObjectCollection credit = model.getEntryEntity("creditentry");
        // The line count follows the longer entry so that no row of either side is lost: 3 debit
        // rows and 5 credit rows give 5 lines, and the last two have empty debit cells.
        int count = Math.max(debit.size(), credit.size());
        if (count == 0) {
            view.showTipNotification(ResManager.loadKDString("没有需要导出的数据", "AccDesignateExportHelper_0",
                    "fi-gl-formplugin"), 2000);
            return;
        }
        // The captions are debit account, debit amount, credit account, credit amount, in that
        // order; addSide is called debit first, then credit, so the cells line up with them.
        List<KeyValue> captions = new ArrayList<>(4);
        for (String side : SIDES) {
            String sideName = "debit".equals(side) ? ResManager.loadKDString("借方", "AccDesignateExportHelper_1",
                    "fi-gl-formplugin") : ResManager.loadKDString("贷方", "AccDesignateExportHelper_2", "fi-gl-formplugin");
            captions.add(new KeyValue(side + "account", new KeyValue(sideName
                    + ResManager.loadKDString("科目", "AccDesignateExportHelper_3", "fi-gl-formplugin"), new ArrayList<>())));
            captions.add(new KeyValue(side + "amount", sideName
                    + ResManager.loadKDString("金额", "AccDesignateExportHelper_4", "fi-gl-formplugin"), new Object[] {1, 100, "right"}));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // When the head has no currency, amounts are rounded to two decimals.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        ListExporter exporter = new ListExporter("debitentry", captions);
        for (int i = 0; i < count; i++) {
            List<Object> line = new ArrayList<>(4);
            addSide(line, debit, i, "debit", precision);
            addSide(line, credit, i, "credit", precision);
            exporter.writeLine(line, i + 1);
        }
        // The month and day are two digits each, so 5 March gives the suffix "0305".
        LocalDate now = LocalDate.now();
        String url = exporter.flush(model.getDataEntityType(), String.format(
                ResManager.loadKDString("引出T型账户指定数据_%s", "AccDesignateExportHelper_5", "fi-gl-formplugin"),
                String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())));
        view.download(UrlService.getAttachmentFullUrl(url));
    }

    private void addSide(List<Object> line, DynamicObjectCollection rows, int index, String prefix, int precision) {
        // Past the end of the shorter entry, two nulls keep the other side's cells in their own
        // columns.
        if (index >= rows.size()) {
            line.add(null);
            line.add(null);
            return;
        }
        DynamicObject row = rows.get(index);
        line.add(row.getString(prefix + "account"));
        BigDecimal amount = row.getBigDecimal(prefix + "amount");
        // HALF_UP rounding at the currency precision turns 12.345 at precision 2 into "12.35";
        // toPlainString keeps large or small amounts out of exponent notation.
        line.add(amount == null ? null : amount.setScale(precision, RoundingMode.HALF_UP).toPlainString());
    }
}
