package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.voucher.OriRateReCalRuleEnum;
import kd.fi.gl.enums.voucher.QtyPriceReCalRuleEnum;
import kd.fi.gl.util.GLUtil;

/**
 * Form plugin for voucher editing. Per-row markers cached under "ori_rate_<row>" and
 * "qty_price_<row>" record which field drove the last change. 2 means the original amount was
 * typed, 3 means the rate was typed, 4 means a value was back-calculated from a local amount, and
 * 5 means settled. Both 5 and -1 keep the manual-entry branches from running.
 */
public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, HyperLinkClickListener,
        TabSelectListener, UploadListener, CellClickListener,ProgresssListener,EntryGridBindDataListener{

    // 根据科目控制数量、计量单位、单价三个字段的显示
    private void setVisiblePQM() {
        // The quantity, unit and price columns show if at least one entry row has an account with
        // isqty set. When sourcetype is "2" they stay hidden regardless.
        IDataModel m = this.getModel();
        boolean isShow = false;
        DynamicObjectCollection collection = (DynamicObjectCollection) m.getEntryEntity("entries");
        for (DynamicObject dyo : collection) {
            // 有一个科目启用了数量，则显示
            if(dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")){
                isShow = true;
                break;
            }
        }

        if(!((String)m.getValue("sourcetype")).equals("2")){
            this.getView().setVisible(isShow,new String[]{"measureunit","price","quantity"});
        }else{
            this.getView().setVisible(false,new String[]{"measureunit","price","quantity"});
        }
    }

    /**
     * Dispatches a field change to its linkage handler. Nothing is linked in view status, or when
     * the source bill type's bizappid is a gl_adjustexchangerate entity.
     */
    private void changedLinkDeal(String sel, ChangeData[] data) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        DynamicObject sourceBillType = (DynamicObject) this.getModel().getValue("sourcebilltype");
        DynamicObject adjustRate = (sourceBillType == null ? null : (DynamicObject) sourceBillType.getDynamicObject("bizappid"));
        if(OperationStatus.VIEW.getValue() == operationStatus.getValue() ||
                (adjustRate != null && "gl_adjustexchangerate".equals(adjustRate.getDataEntityType().getName()))){
            return;
        }

        switch (sel) {
        case "debitlocal":
            changedDr(data);
            break;
        case "creditlocal":
            changedCr(data);
            break;
        case "oriamount":
            changedOri(data);
            break;
        case "currency":
            changedCurrency(data);
            break;
        case "localrate":
            changedRate(data);
            break;
        default:
            break;
        }
    }

    /**
     * A nonzero debit local amount makes the row a debit row. It zeroes the credit side, copies
     * oriamount to debitori and sets entrydc to "1".
     */
    private void changedDr(ChangeData[] data) {
        BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
        IDataModel model = this.getModel();
        int curIndex = data[0].getRowIndex();
        if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("creditlocal", BigDecimal.ZERO, curIndex);
            model.setValue("debitori", model.getValue("oriamount", curIndex), curIndex);
            model.setValue("creditori", BigDecimal.ZERO, curIndex);
            model.setValue("entrydc", "1", curIndex);
        }
        // Same currency: the amounts are only relinked when the debit is nonzero or no credit
        // exists, so clearing the debit does not wipe an existing credit.
        if (isEqLocalCur(curIndex)) {
            BigDecimal crLoc = (BigDecimal) model.getValue("creditlocal", curIndex);
            if ((drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0)
                    || (crLoc == null || crLoc.compareTo(BigDecimal.ZERO) == 0)) {
                dealEntryAmount(data, "debitori", "1");
            }
        } else {
            int field = getChangeField(getOriRateKey(curIndex));
            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");
            String sourceType = (String) this.getModel().getValue("sourcetype");
            BigDecimal rate = (BigDecimal) model.getValue("localrate", curIndex);

            BigDecimal oriAmo = (BigDecimal) model.getValue("oriamount", curIndex);

            // Recalculating the original amount is not done for sourcetype "2".
            if (OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && !"2".equals(sourceType)) {
                //原币或汇率有手工录入并且原币不为0
                if ((5 != field && -1 != field) && oriAmo.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), 5);
                } else if( (drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0) && (rate.compareTo(BigDecimal.ZERO) != 0)) {
                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency", curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    oriAmo = rateType.getRateCalculator().calOriAmount(rate,drLoc,amtPrecision);
                    // The marker 4 is set before oriamount is written, so changedOri, reached by
                    // that change, sees 4 and only moves the amount to a side instead of relinking
                    // the local amount.
                    setChangeField(getOriRateKey(curIndex), 4);
                    model.setValue("oriamount", oriAmo, curIndex);
                }
            } else if (OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)) {
                //原币或汇率有手工录入并且汇率不为0
                if ((5 != field && -1 != field) && rate.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), 5);
                } else if( (drLoc != null) && (drLoc.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                    int precison = getPrecision(curIndex);
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    // The rate is derived from the original and local amounts at the rate
                    // precision of this currency pair.
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,drLoc,precison);
                    // The rate is written only when it differs. Otherwise nothing follows, so the
                    // marker is settled here.
                    if (newRate.compareTo(rate) != 0) {
                        setChangeField(getOriRateKey(curIndex), 4);
                        model.setValue("localrate", newRate, curIndex);
                    } else {
                        setChangeField(getOriRateKey(curIndex), 5);
                    }
                }
            } else {
                setChangeField(getOriRateKey(curIndex), 5);
            }
        }
    }

    /**
     * Per-row cache key, for example row 3 gives "ori_rate_3".
     */
    private String getOriRateKey(int curIndex) {
        return "ori_rate_" + curIndex;
    }

    private String getQtyPriceKey(int curIndex) {
        return "qty_price_" + curIndex;
    }

    /**
     * Mirror of changedDr for the credit side. Here entrydc is "-1".
     */
    private void changedCr(ChangeData[] data) {
        BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
        IDataModel model = this.getModel();
        int curIndex = data[0].getRowIndex();
        if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("debitlocal", BigDecimal.ZERO, curIndex);
            model.setValue("creditori", model.getValue("oriamount", curIndex), curIndex);
            model.setValue("debitori", BigDecimal.ZERO, curIndex);
            model.setValue("entrydc", "-1", curIndex);
        }
        if (isEqLocalCur(curIndex)) {
            BigDecimal drLoc = (BigDecimal) getModel().getValue("debitlocal", curIndex);
            if ((crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0)
                    || (drLoc == null || drLoc.compareTo(BigDecimal.ZERO) == 0)) {
                dealEntryAmount(data, "creditori", "-1");
            }
        } else {
            int field = getChangeField(getOriRateKey(curIndex));
            DynamicObject argsSetting = getVoucherArgsSetting();
            String oriRateReCalRule = argsSetting.getString("oriraterecalrule");
            String sourceType = (String) this.getModel().getValue("sourcetype");
            BigDecimal rate = (BigDecimal) model.getValue("localrate", curIndex);

            BigDecimal oriAmo = (BigDecimal) model.getValue("oriamount", curIndex);
            if (OriRateReCalRuleEnum.RE_CAL_ORI.getValue().equals(oriRateReCalRule) && !"2".equals(sourceType)) {
                if ((5 != field && -1 != field) && oriAmo.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), 5);
                } else if( (crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0) && (rate.compareTo(BigDecimal.ZERO) != 0)) {
                    DynamicObject oriCurrency = (DynamicObject) model.getValue("currency", curIndex);
                    int amtPrecision = oriCurrency.getInt("amtprecision");
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    oriAmo = rateType.getRateCalculator().calOriAmount(rate,crLoc,amtPrecision);
                    setChangeField(getOriRateKey(curIndex), 4);
                    model.setValue("oriamount", oriAmo, curIndex);
                }
            } else if (OriRateReCalRuleEnum.RE_CAL_RATE.getValue().equals(oriRateReCalRule)) {
                if ((5 != field && -1 != field) && rate.compareTo(BigDecimal.ZERO) != 0) {
                    setChangeField(getOriRateKey(curIndex), 5);
                } else if( (crLoc != null) && (crLoc.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                    int precison = getPrecision(curIndex);
                    RateType rateType = getValueGetter().getRateType(curIndex);
                    BigDecimal newRate = rateType.getRateCalculator().calRate(oriAmo,crLoc,precison);
                    if (newRate.compareTo(rate) != 0) {
                        setChangeField(getOriRateKey(curIndex), 4);
                        model.setValue("localrate", newRate, curIndex);
                    } else {
                        setChangeField(getOriRateKey(curIndex), 5);
                    }
                }
            } else {
                setChangeField(getOriRateKey(curIndex), 5);
            }
        }
    }

    /**
     * The previous marker is read before it is overwritten with 2, because the branch near the end
     * depends on it.
     */
    private void changedOri(ChangeData[] data) {
        IDataModel m = this.getModel();
        int rowInt = data[0].getRowIndex();

        int oriRateChangeField = getChangeField(getOriRateKey(rowInt));
        setChangeField(getOriRateKey(rowInt), 2);

        BigDecimal crLoc = (BigDecimal) m.getValue("creditlocal", rowInt);
        BigDecimal oriAmo = (BigDecimal) data[0].getNewValue();
        BigDecimal rateVal = (BigDecimal) m.getValue("localrate", rowInt);
        int field = getChangeField(getQtyPriceKey(rowInt));
        DynamicObject argsSetting = getVoucherArgsSetting();
        String qtyPriceReCalRule = argsSetting.getString("qtypricerecalrule");
        BigDecimal price = (BigDecimal) m.getValue("price", rowInt);
        BigDecimal quantity = (BigDecimal) m.getValue("quantity", rowInt);

        // Recalculate price: price = oriamount / quantity at the currency's priceprecision,
        // rounded half-up. For example, 100 / 3 at scale 2 gives 33.33.
        if (QtyPriceReCalRuleEnum.RE_CAL_PRICE.getValue().equals(qtyPriceReCalRule)) {
            if (field != 5 && field != -1 && price.compareTo(BigDecimal.ZERO) != 0) {
                setChangeField(getQtyPriceKey(rowInt), 5);
            } else if( (quantity != null) && (quantity.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                int scale = ((DynamicObject)m.getValue("currency",rowInt)).getInt("priceprecision");
                price = oriAmo.divide(quantity,scale, BigDecimal.ROUND_HALF_UP);
                setChangeField(getQtyPriceKey(rowInt), 2);
                m.setValue("price",price,rowInt);
            }
        } else if(QtyPriceReCalRuleEnum.RE_CAL_QTY.getValue().equals(qtyPriceReCalRule)) {
            if (field != 5 && field != -1 && quantity.compareTo(BigDecimal.ZERO) != 0) {
                setChangeField(getQtyPriceKey(rowInt), 5);
            } else if( (price != null) && (price.compareTo(BigDecimal.ZERO) != 0) && (oriAmo.compareTo(BigDecimal.ZERO) != 0)) {
                DynamicObject unit = (DynamicObject)m.getValue("measureunit",rowInt);
                String precisionAccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                quantity = oriAmo.divide(price,precision, transPrecisionProcessing(precisionAccount));

                setChangeField(getQtyPriceKey(rowInt), 2);
                m.setValue("quantity",quantity,rowInt);
            }
        } else {
            setChangeField(getQtyPriceKey(rowInt), 5);
        }

        if (oriRateChangeField == 4)  // 如果汇率已经上次用改金额的方式算过了，此时就只修改对方方向，不反算汇率;
        {
            //		谁录入了金额谁就不清空(只能1借贷本币录入方不清空，录入方是贷方则借方清空，2借贷绑在一起的行凭证行录入方不清空)
            setChangeField(getOriRateKey(rowInt), 5);
            BigDecimal drOri = (BigDecimal) this.getModel().getValue("debitori", rowInt);

            if (crLoc.compareTo(BigDecimal.ZERO) != 0 && drOri.compareTo(BigDecimal.ZERO) == 0) { // 贷方本币不为0且借方原币为0时，原币记入贷方
                this.getModel().setValue("creditori", oriAmo, rowInt);
                this.getModel().setValue("debitori", null, rowInt);
            } else {
                this.getModel().setValue("debitori", oriAmo, rowInt);
                this.getModel().setValue("creditori", null, rowInt);
            }
        } else {
            // Otherwise the local amount is recomputed from the new original amount and the
            // current rate.
            dealLink(rowInt, crLoc, oriAmo, rateVal);
        }
    }

    /**
     * The old marker is read first. If it was 4, this rate came from a local amount and must not
     * relink, so the method settles and returns.
     */
    private void changedRate(ChangeData[] data) {
        int rowInt = data[0].getRowIndex();

        // 如果本次录入获取的汇率值和金额是反一致的,则需要判断这个汇率是之前反算出来的，
        // 如果是的话，则清空原币改变与否的缓存，否则保存当前欲change的是汇率
        int field = getChangeField(getOriRateKey(rowInt));

        setChangeField(getOriRateKey(rowInt), 3);

        // 汇率是由本币金额反算得出的，不再联动
        if (4 == field) {
            setChangeField(getOriRateKey(rowInt), 5);
            return;
        }

        // 和原币改变相同的逻辑
        BigDecimal crLoc = (BigDecimal) this.getModel().getValue("creditlocal", rowInt);

        BigDecimal rateVal = (BigDecimal) data[0].getNewValue();

        int precision = getPrecision(rowInt);
        // A typed rate is rounded half-up to the pair's precision and written back. For example,
        // 6.12345 at precision 4 becomes 6.1235.
        if (rateVal.compareTo(rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP)) != 0) {
            rateVal = rateVal.setScale(precision, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue("localrate", rateVal, rowInt);
        }

        BigDecimal oriAmo = (BigDecimal) this.getModel().getValue("oriamount", rowInt);

        dealLink(rowInt, crLoc, oriAmo, rateVal);
    }

    /**
     * When the row currency differs from the local currency, the rate is taken from the previous
     * row if autofill is on and that rate is nonzero. Otherwise it comes from the rate table. Row
     * 0 always uses the table. When the currency is local, the rate is fixed at 1 and disabled.
     */
    private void changedCurrency(ChangeData[] data) {
        int rowIndex = data[0].getRowIndex();
        if (!isEqLocalCur(rowIndex)) {
            visibleAndWidth(true,1,"currency", "oriamount", "localrate", "ratetype");
            this.getView().setEnable(true,rowIndex,new String[]{"localrate"});
            //从系统设置中取
            DynamicObject autoFillSetting = this.getAutoFillSetting();
            boolean isAutoFill = autoFillSetting.getBoolean("localrate");
            BigDecimal rateBig;
            if (isAutoFill && rowIndex != 0) {
                BigDecimal preRate = (BigDecimal) this.getModel().getValue("localrate", rowIndex - 1);
                if (BigDecimal.ZERO.compareTo(preRate) != 0) {
                    rateBig = preRate;
                } else {
                    rateBig = getRateTable(rowIndex);
                }
            } else {
                rateBig = getRateTable(rowIndex);
            }
            this.getModel().setValue("localrate", rateBig, rowIndex);
        } else {
            getModel().setValue("localrate",new BigDecimal("1"),rowIndex);
            this.getView().setEnable(false,rowIndex,new String[]{"localrate"});
        }
    }

    /**
     * Unit, quantity and price are cleared only when an existing account is replaced, not on the
     * first selection.
     */
    private void changedAcct(ChangeData[] data) {
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();//当前改变行的index
        if (data[0].getOldValue() != null) {
            IDataModel m = getModel();
            m.setValue("measureunit", null, rowInt);
            m.setValue("quantity", 0, rowInt);
            m.setValue("price", 0, rowInt);
        }
        //根据科目的币别核算控制启用币别
        if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
            this.getView().setEnable(true, rowInt, new String[]{"currency"});
            if (isEqLocalCur(rowInt)) {
                this.getView().setEnable(false, rowInt, new String[]{"localrate"});
            }
            visibleAndWidth(true,1,"oriamount","localrate", "currency", "ratetype");
        } else {
            this.getView().setEnable(false, rowInt, new String[]{"currency", "localrate"});
        }

    }

    /**
     * "2" rounds down and "3" rounds up. Any other value rounds half-up.
     */
    private int transPrecisionProcessing(String precisionAccount){
        switch (precisionAccount){
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }

    /**
     * For a quantity account the unit comes from the account. Price and quantity are always
     * cleared.
     */
    private void setMeasureunit(DynamicObject account, int rowInt) {
        if (account != null && account.getBoolean("isqty")) { // 数量核算
            getModel().setValue("measureunit", account.get("measureunit.id"), rowInt);//自动带出计量单位
            getModel().setValue("price", null, rowInt);
            getModel().setValue("quantity", null, rowInt);
        } else {
            getModel().setValue("measureunit", null, rowInt);
            getModel().setValue("price", null, rowInt);
            getModel().setValue("quantity", null, rowInt);
        }
    }

    /**
     * A row with no currency counts as local currency. A row currency with no local currency on
     * the header counts as foreign.
     */
    public boolean isEqLocalCur(int rowInt) {

        DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) getModel().getValue("currency", rowInt);
        if (curreny == null) {// 分录未设置币别时视为本位币
            return true;
        }
        return (curLoc != null) && (curLoc.getLong("id") == curreny.getLong("id"));
    }


    /**
     * 原币、本位币、汇率联动处理
     * @param rowInt
     * @param crLoc
     * @param oriAmo
     * @param rateVal
     */
    public void dealLink(int rowInt, BigDecimal crLoc, BigDecimal oriAmo, BigDecimal rateVal) {

        // A zero rate links nothing. This also covers the 0 returned by getRateTable when no book
        // is set.
        if (rateVal.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal crOri = (BigDecimal) this.getModel().getValue("creditori", rowInt);
        BigDecimal drLoc = (BigDecimal) this.getModel().getValue("debitlocal", rowInt);


        RateType rateType = getValueGetter().getRateType(rowInt);
        IRateCalculator rateCalculator = rateType.getRateCalculator();
        // The amount goes to the debit side when there is no credit local amount and either no
        // credit original amount or an existing debit local amount. Otherwise it goes to credit.
        if (crLoc.compareTo(BigDecimal.ZERO) == 0 && (crOri.compareTo(BigDecimal.ZERO) == 0 || drLoc.compareTo(BigDecimal.ZERO) != 0)) {
            BigDecimal drLocOld = (BigDecimal) this.getModel().getValue("debitlocal", rowInt);
            // The local amount is computed at scale 8 and passed to valEntryAmount as a change
            // from the old value. The old value is captured before debitori is written.
            BigDecimal drLocNew = rateCalculator.calLocAmount(rateVal,oriAmo,8);
            ChangeData drLocData = new ChangeData(rowInt, this.getModel().getDataEntity(), drLocOld, drLocNew);
            this.getModel().setValue("debitori", oriAmo, rowInt);

            this.getModel().setValue("creditori", null, rowInt);// 清空贷方金额
            valEntryAmount(new ChangeData[] { drLocData }, "debitlocal");
        } else {
            BigDecimal crLocNew = rateCalculator.calLocAmount(rateVal,oriAmo,8);
            ChangeData crLocData = new ChangeData(rowInt, this.getModel().getDataEntity(), crLoc, crLocNew);
            this.getModel().setValue("creditori", oriAmo, rowInt);
            this.getModel().setValue("debitori", null, rowInt);// 清空借方金额
            valEntryAmount(new ChangeData[] { crLocData }, "creditlocal");
        }
    }


    private int getPrecision(int rowIndex){
        DynamicObject bookDyn = (DynamicObject) this.getModel().getValue("book");
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency",rowIndex);
        DynamicObject curLoc = (DynamicObject)this.getModel().getValue("localcur");

        // A missing rate table or currency is passed as id 0.
        return GLUtil.getRatePrecision(exrateTableDyn == null ? 0 : exrateTableDyn.getLong("id"),oriCur == null ? 0 : oriCur.getLong("id"),curLoc == null ? 0 : curLoc.getLong("id"),(Date)this.getModel().getValue("bookeddate"));
    }

    /**
     * If no book is set, a tip is shown and 0 is returned. The rate date is bizdate when
     * rateBizdate() holds, otherwise bookeddate.
     */
    public  BigDecimal getRateTable(int rowInt){
        DynamicObject bookDyn = (DynamicObject) this.getModel().getValue("book");
        if(bookDyn == null){
            getView().showTipNotification(ResManager.loadKDString("核算主体所在核算体系中的账簿不能为空！", "VoucherEdit_32", "fi-gl-formplugin"));
            return new BigDecimal("0");
        }
        DynamicObject exrateTableDyn = bookDyn.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue("currency",rowInt);
        DynamicObject curLoc = (DynamicObject)this.getModel().getValue("localcur");
        boolean rateBizdate = rateBizdate();
        return GLUtil.getExchangeRate(exrateTableDyn == null ? 0 : exrateTableDyn.getLong("id"),oriCur == null ? 0 : oriCur.getLong("id"),curLoc == null ? 0 : curLoc.getLong("id"),rateBizdate ? (Date)this.getModel().getValue("bizdate") : (Date)this.getModel().getValue("bookeddate"));
    }

}
