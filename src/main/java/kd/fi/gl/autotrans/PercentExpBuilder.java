package kd.fi.gl.autotrans;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 比例公式解析: checks the formula rows and writes the formula's description, one term a row:
 * "+ 1001 Cash(CNY) × 50%". Blank rows are skipped, so a formula without terms has a blank description.
 */
public class PercentExpBuilder {

    private final PercentExpObject exp;

    private PercentExpBuilder(PercentExpObject exp) {
        this.exp = exp;
    }

    public static PercentExpBuilder create(PercentExpObject exp) {
        return new PercentExpBuilder(exp);
    }

    /**
     * @param useNumber names each account by its number (true) or by number and name (false)
     * @return the description
     */
    public String build(Boolean useNumber) {
        StringBuilder desc = new StringBuilder();
        int rowNo = 0;
        for (DynamicObject row : exp.getRows()) {
            rowNo++;
            DynamicObject account = row.getDynamicObject("account");
            BigDecimal percent = row.getBigDecimal("percent");
            if (account == null && percent.signum() == 0) {
                continue;
            }
            if (account == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行未选择科目。",
                        "PercentExpBuilder_0", "fi-gl-formplugin"), rowNo));
            }
            if (percent.signum() <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行的比例须大于0。",
                        "PercentExpBuilder_1", "fi-gl-formplugin"), rowNo));
            }
            if (desc.length() > 0) {
                desc.append(' ');
            }
            desc.append("-".equals(row.getString("operator")) ? "- " : "+ ").append(account.getString("number"));
            if (!Boolean.TRUE.equals(useNumber)) {
                desc.append(' ').append(account.getString("name"));
            }
            DynamicObject currency = row.getDynamicObject("currency");
            if (currency != null) {
                desc.append('(').append(currency.getString("number")).append(')');
            }
            desc.append(" × ").append(percent.stripTrailingZeros().toPlainString()).append('%');
        }
        exp.setDesc(desc.toString());
        return desc.toString();
    }
}
