/*
 * Builds the query filter for a booked-date field whose comparison names a period relative to an
 * account book's current period. getQFilter first checks the field, then resolves the book through
 * getAccountBook from the org and book-type filter rows. It picks the current, next or previous
 * period from the comparison id and turns that period into either an equality on a period property
 * or a date range on bookeddate. getFilter rebases org and book-type rows onto account book
 * fields, and getNextPeriodId and getPreviousPeriodId wrap GLUtil lookups that may return null.
 * Every failure path returns a filter matching no rows, and none of them throws.
 */
package kd.fi.gl.common;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterRow;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.basedata.OrgSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.GLUtil;

/**
 * 期间比较过滤条件组装字段
 */
public class CustomComparePlugin extends AbstractFilterContantParser {
    /**
     * The shared schema instances supply field and entity names only.
     */
    private static final VoucherSchema voucherSchema = new VoucherSchema();
    private static final AccountBookSchema bookSchema = new AccountBookSchema();
    private static final Log logger = LogFactory.getLog(CustomComparePlugin.class);
    /**
     * 恒不成立过滤条件，查询时使得前端该字段结果一定为空
     */
    private static final QFilter PERMANENT_FALSE_FILTER = QFilter.of("1!=1");

    @Override
    protected QFilter getQFilter(FilterContantParserArgs args) {
        // Only the bookeddate field is handled; a parser bound to any other field always yields no
        // rows.
        if(!voucherSchema.bookedDate.toString().equals(args.getFieldName())){
            logger.warn("unsupported filter field bounded.");
            return PERMANENT_FALSE_FILTER;
        }

        Optional<AccountBookInfo> optionalBook = getAccountBook(args);
        if(!optionalBook.isPresent()){
            return PERMANENT_FALSE_FILTER;
        }

        AccountBookInfo book = optionalBook.get();

        // Takes the compare type id from any row whose source field key is bookeddate; findAny
        // picks one if several exist.
        String bookedDateCompareType = args.getFilterRows().stream()
                .filter(filterRow -> voucherSchema.bookedDate.toString()
                        .equals(filterRow.getFilterField().getSrcFieldKey()))
                .findAny()
                .map(FilterRow::getCompareType)
                .map(CompareType::getId)
                .orElse(null);
        if(bookedDateCompareType == null){
            logger.warn("can not find the booked date filter row.");
            return PERMANENT_FALSE_FILTER;
        }
        long periodId = book.getCurPeriodId();
        // The first listed id and any unrecognised id keep the current period. The next two shift
        // it one period forward or back, and a missing neighbour yields 0.
        switch (bookedDateCompareType) {
            case "865760366578131968":
            default:
                break;
            case "865760640340354048":
                periodId = getNextPeriodId(periodId);
                break;
            case "865760791251411968":
                periodId = getPreviousPeriodId(periodId);
                break;
        }

        MainEntityType mainEntityType = args.getMainEntityType();
        DynamicProperty periodProperty = mainEntityType.getProperty("period");
        // A period property takes precedence, so the filter becomes a direct equality on the
        // period id.
        if(periodProperty != null){
            return new QFilter("period", "=", periodId);
        }
        DynamicProperty bookeddateProperty = mainEntityType.getProperty("bookeddate");
        if(bookeddateProperty != null){
            // Without a period property, the period's begin and end dates are loaded, and both
            // ends of the range are inclusive.
            DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle("bd_period",
                    "begindate, enddate", new QFilter("id", "=", periodId).toArray());
            if(Objects.isNull(periodDyn)){
                return PERMANENT_FALSE_FILTER;
            }
            return QFilter.of("bookeddate >= ? and bookeddate <= ?", periodDyn.getDate("begindate"), periodDyn.getDate("enddate"));
        }

        logger.warn("lack fo period or book date on entity type: ", mainEntityType.toString());
        return PERMANENT_FALSE_FILTER;
    }

    /**
     * 根据前端查询条件，得到账簿信息
     * @param args 过滤条件参数
     * @return 账簿信息
     */
    private Optional<AccountBookInfo> getAccountBook(FilterContantParserArgs args){
        // The default book-type filter keeps account type "1", and a matching book-type row
        // replaces it.
        QFilter bookTypeF = bookSchema.bookType
                .toInnerProp((Prop) new BookTypeSchema().accountType)
                .toFilter("1");

        // The default org filter is org = 0, which a matching org row or single-org mode
        // overrides.
        QFilter orgF = bookSchema.org.toFilter(0);

        OrgSchema orgSchema = new OrgSchema();
        BookTypeSchema bookTypeSchema = new BookTypeSchema();
        for (FilterRow filterRow : args.getFilterRows()) {
            String fieldName = filterRow.getFilterField().getFieldName(); //basedatafield 如 org.id
            String srcEntity = filterRow.getFilterField().getRefEntityId(); // 源实体
            // "org.id" splits into ["org","id"], and its second part is compared with the schema's
            // id, name and number names. Names without a dot carry no sub-property and are
            // skipped.
            String[] fieldNameSplit = fieldName.split("\\.");
            if(fieldNameSplit.length <= 1){
                continue;
            }

            //拼接组织字段筛选条件
            if (orgSchema.entity.equals(srcEntity) && (orgSchema.id.toString().equals(fieldNameSplit[1]) ||
                    orgSchema.name.toString().equals(fieldNameSplit[1]) ||
                    orgSchema.number.toString().equals(fieldNameSplit[1]))) {
                //单组织模式下取当前组织
                if (SingleOrgContextHelper.isSingleOrgManageMode()) {
                    // In single-org mode the current request org is written into the default org
                    // filter, and the row's own value is ignored.
                    orgF.__setValue(RequestContext.get().getOrgId());
                } else {
                    // If several rows match, each overwrites the previous one, so the last row
                    // wins.
                    orgF = getFilter(filterRow);
                }
            }

            //拼接账簿类型筛选条件
            if (bookTypeSchema.entity.equals(srcEntity) && (bookTypeSchema.id.toString().equals(fieldNameSplit[1]) ||
                    bookTypeSchema.name.toString().equals(fieldNameSplit[1]) ||
                    bookTypeSchema.number.toString().equals(fieldNameSplit[1]))) {
                bookTypeF = getFilter(filterRow);
            }
        }

        //gl_voucher_ref 实体固定使用默认账簿类型条件
        if ("gl_voucher_ref".equals(args.getMainEntityType().getName())) {
            // For gl_voucher_ref, any book-type filter taken from the rows is discarded in favour
            // of the default.
            bookTypeF = bookSchema.bookType.toInnerProp((Prop) new BookTypeSchema().accountType)
                    .toFilter("1");
        }

        // Books with no current period, and orgs that are not business units, are excluded from
        // the first lookup.
        QFilter curPeriodF = new QFilter(bookSchema.curPeriod.toFullName(), "!=", 0L);
        QFilter bizUnitF = new QFilter("isbizunit", "=", "1");

        DynamicObject bookDyo = BusinessDataServiceHelper.loadSingleFromCache(bookSchema.entity,
                bookSchema.curPeriod.toFullNameWithID(),
                new QFilter[]{orgF, bookTypeF, bizUnitF, curPeriodF});
        AccountBookInfo book = null;
        // The fallback looks for any book of the filtered org that has a current period, ignoring
        // book type and isbizunit, and then takes that org's default book from the account system.
        // The warning is logged whether or not the fallback succeeds.
        if (bookDyo == null) {
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(bookSchema.entity,
                    "org.id", new QFilter[]{orgF, curPeriodF});

            //根据组织取默认账簿
            if(orgDyn != null){
                long org = orgDyn.getLong("org_id");
                book = AccSysUtil.getDefaultBookFromAccSys(org);
            }

            logger.warn(String.format("None book found by org filter [%s] and book type filter [%s].",
                    orgF, bookTypeF));
        } else {
            //向账簿信息对象存账簿
            book = new AccountBookInfo();
            book.setCurPeriodId(bookDyo.getLong(bookSchema.curPeriod.toStringWithID()));
        }

        // A book whose current period is 0 is treated as absent, so getQFilter returns the no-rows
        // filter.
        if(book != null && book.getCurPeriodId() == 0L){
            book = null;
        }

        return Optional.ofNullable(book);
    }

    @Override
    protected String getScriptFilter(FilterContantParserArgs args) {
        // This parser supplies no script filter; only the QFilter from getQFilter is used.
        return null;
    }

    /**
     * 将过滤行转换为账簿上的过滤条件
     */
    private QFilter getFilter(FilterRow filterRow) {
        // Reuses the row's compiled compare operator and value, but under a field name rebased
        // onto the account book; for example, "org.number" on the org entity becomes
        // bookSchema.org + ".number".
        QFilter filter = filterRow.getFilterResult().getQFilter();
        String fieldName = filterRow.getFilterField().getFieldName();
        String srcFieldEntityType = filterRow.getFilterField().getRefEntityId();
        // The limit of 2 keeps everything after the first dot, so "a.b.c" gives "b.c". Callers
        // pass only names that contain a dot.
        String suffix = fieldName.split("\\.", 2)[1];
        if (bookSchema.bookType.getSchema().entity.equals(srcFieldEntityType)) {
            fieldName = bookSchema.bookType + "." + suffix;
        }
        if (bookSchema.org.getSchema().entity.equals(srcFieldEntityType)) {
            fieldName = bookSchema.org + "." + suffix;
        }
        if (filter == null) {
            Class<?> propertyType = filterRow.getFilterField().getFieldProp().getPropertyType();
            Object valueToFilter = filterRow.getValue();
            // For primitive long properties, the raw values are parsed before the "in" filter is
            // built, so ["101","102"] becomes [101L,102L].
            if (propertyType.getTypeName().equals("long")) {
                valueToFilter = filterRow.getValue().stream().map(Long::parseLong).collect(Collectors.toList());
            }
            filter = new QFilter(fieldName, "in", valueToFilter);
        } else {
            filter = new QFilter(fieldName, filter.getCP(), filter.getValue());
        }
        return filter;
    }

    /**
     * 辅助方法，查找可空方法返回值并处理
     * @param periodId 期间id
     * @return 下一期的id
     */
    private long getNextPeriodId(long periodId) {
        DynamicObject nextPeriod = GLUtil.getNextPeriod(periodId);
        // A missing neighbour period is logged and returned as 0, and getQFilter then filters on
        // that id.
        if (nextPeriod == null) {
            logger.warn("None next period found.");
            return 0L;
        }
        return nextPeriod.getLong("id");
    }

    /**
     * 辅助方法，查找可空方法返回值并处理
     * @param periodId 期间id
     * @return 上一期的id
     */
    private long getPreviousPeriodId(long periodId) {
        DynamicObject prevPeriod = GLUtil.getPreviousPeriod(periodId);
        if (prevPeriod == null) {
            logger.warn("None previous period found.");
            return 0L;
        }
        return prevPeriod.getLong("id");
    }
}
