// Stand-in for the host platform's base data service, on the in-memory store. An org's base data
// are the objects it created (createorg) and the shared ones (no createorg); an org's base
// accounting info is its bos_org object's basecurrency and exratetable; exchange rates are the
// data file's bd_exrate_tree objects (exctable, orgcur, cur, excval, effectdate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Values;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The filter of the base data an org may use: its own and the shared. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "in", Arrays.asList(orgId, 0L)).or(new QFilter("createorg", "is null", null));
    }

    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        DynamicObject org = Host.get().store().copyOf("bos_org", orgId);
        Map<String, Long> info = new HashMap<>();
        if (org != null) {
            info.put("baseCurrencyID", org.containsProperty("basecurrency") ? Values.id(org.get("basecurrency")) : null);
            info.put("exchangeRateTableID", org.containsProperty("exratetable") ? Values.id(org.get("exratetable")) : null);
        }
        return info;
    }

    /** The rate from one currency to another in a rate table on a date (1 for the same currency), or null. */
    public static BigDecimal getExchangeRate(Long exrateTable, Long sourceCurrency, Long targetCurrency, Date date) {
        if (sourceCurrency != null && sourceCurrency.equals(targetCurrency)) {
            return BigDecimal.ONE;
        }
        for (DynamicObject r : QueryServiceHelper.query("bd_exrate_tree", "excval, effectdate", new QFilter[] {
            new QFilter("exctable", "=", exrateTable), new QFilter("orgcur", "=", sourceCurrency),
            new QFilter("cur", "=", targetCurrency), new QFilter("effectdate", "<=", date)}, "effectdate desc")) {
            return (BigDecimal) Values.convert(r.get("excval"), "decimal");
        }
        return null;
    }
}
