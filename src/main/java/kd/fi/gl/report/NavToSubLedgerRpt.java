/*
 * Drills down from a report row, either to the subledger report (apply) or to the voucher list
 * (openVoucher). An instance is built only through SLBuilder, which takes the source query and
 * view up front and the row-specific values through chained setters. Both methods start from the
 * source filter: a builder org or currency that is null or zero falls back to the filter value. A
 * date range, when both ends are given, is mapped to period ids, and the start period is raised to
 * the account book's start period. apply then builds a fresh report filter, while openVoucher
 * passes values as custom parameters of a list.
 */
package kd.fi.gl.report;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.StringUtils;

public class NavToSubLedgerRpt {
    private static final Log log = LogFactory.getLog(NavToSubLedgerRpt.class);
    /**
     * Source report query whose filter supplies every value not given through the builder.
     */
    private final ReportQueryParam param;   
    private final IFormView view;          
    /**
     * Passed to getAccIdByMasterId as the master id and used as-is when no account is found for
     * the date.
     */
    private final Long accId;      
    private final Long orgId;          
    private final Long curId;
    private final boolean showSum;
    private final boolean isDebit;
    private final String number;
    private final String filterList;
    
	/**
	 * 联查明细账报表
	 */
	public void apply() {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        
        FilterInfo info = param.getFilter();

        // An org of null or 0 from the builder falls back to the filter's "org".
        Long org = orgId;
        if (orgId == null || orgId.longValue() == 0L) {
        	org = info.getLong("org");
        	} 
        long periodType = info.getLong("periodtype");
        Long bookType = info.getLong("booktype");
	    long startPeriod = info.getLong("startperiod");
        long endPeriod = info.getLong("endperiod");
        Date dateBegin = info.getDate("datebegin");
        Date dateEnd = info.getDate("dateend");  
        
        
        long currencyRpt = info.getLong("currencyrpt");
        boolean showCurrencyRpt = info.getBoolean("showrpt");
        
        // Both dates must be present; if either date has no matching period, the filter's start
        // and end periods are kept.
        if (dateBegin != null && dateEnd != null) {
          DynamicObject sp = GLUtil.getPeriodByDate(dateBegin, periodType);
          DynamicObject ep = GLUtil.getPeriodByDate(dateEnd, periodType);
          if (sp != null && ep != null) {
            startPeriod = sp.getLong("id");
            endPeriod = ep.getLong("id");
          }
        }

        // Clamping example: the book starts at period id 202 and the request is 201–205, giving
        // 202–205; a request of 198–200 gives 202–202, because the end is raised to match the
        // start.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(org.longValue(), bookType.longValue());
        if (book != null) {
          long startPeriodOnBook = book.getStartPeriodId();
          if (startPeriodOnBook > startPeriod) {
            startPeriod = startPeriodOnBook;
            if (startPeriod > endPeriod)
              endPeriod = startPeriod; 
            } 
          } 
        String curStr;
        // The same null-or-zero rule as for the org: a builder currency wins, otherwise the
        // filter's "currency" string is used.
        if (this.curId != null && this.curId.longValue() != 0L) {
          curStr = String.valueOf(this.curId);
        } else {
          curStr = info.getString("currency");
        } 
        // Without an end date, the end period's "enddate" from bd_period becomes the date used to
        // resolve the account.
        if (dateEnd == null) {
           DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(endPeriod), "bd_period");
           dateEnd = period.getDate("enddate");
        } 
        // Looks up the account for this org as of dateEnd; if none is found, accId itself goes
        // into the filter.
        DynamicObject acctOri = GLUtil.getAccIdByMasterId(org, accId, dateEnd);
        long accOriId = (acctOri == null) ? accId.longValue() : acctOri.getLong("id");
        log.info("余额表联查--:accOriId:" + ((acctOri != null) ? acctOri.getLong("id") : 0L) + "  accId:" + accId);
        // A new filter is built, so only the items added below reach the subledger report.
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", org);
        // The target receives the single org both as "org" and as a one-element "orgs" list.
        filter.addFilterItem("orgs", Collections.singletonList(org));
        filter.addFilterItem("booktype", bookType);
        filter.addFilterItem("periodtype", Long.valueOf(periodType));
        filter.addFilterItem("startperiod", Long.valueOf(startPeriod));
        filter.addFilterItem("endperiod", Long.valueOf(endPeriod));
        filter.addFilterItem("accounttable", Long.valueOf(info.getLong("accounttable")));    
        
        filter.addFilterItem("account", Long.valueOf(accOriId));
        filter.addFilterItem("accountlevel", info.getString("accountlevel")); 
        filter.addFilterItem("currency", curStr); 
        filter.addFilterItem("currencyrpt", Long.valueOf(currencyRpt)); 
        filter.addFilterItem("searchtype", "1"); 
        // "issubstractpl" is copied only when the source filter has it, while the other flags
        // below are copied unconditionally.
        if (info.containProp("issubstractpl"))
          filter.addFilterItem("issubstractpl", Boolean.valueOf(info.getBoolean("issubstractpl"))); 
        filter.addFilterItem("yearbalzero", Boolean.valueOf(info.getBoolean("yearbalzero")));
        // Daily-sum display comes from the builder's showSum, not from the source filter.
        filter.addFilterItem("showdailysum", Boolean.valueOf(this.showSum));
        filter.addFilterItem("showrpt", Boolean.valueOf(showCurrencyRpt));
        filter.addFilterItem("showqty", Boolean.valueOf(info.getBoolean("showqty"))); 
        filter.addFilterItem("showleafaccount", Boolean.valueOf(info.getBoolean("showleafaccount")));
        filter.addFilterItem("nodisplayforzero", Boolean.valueOf(info.getBoolean("nodisplayforzero")));    
	
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		
		report.setQueryParam(queryParam);
		this.view.showForm(report);
	  }
	
	/**
	 * 联查明细账凭证
	 */

	  public void openVoucher() {
		    // Opens the voucher list in a new main tab with both filter panels hidden, so only the
		    // custom parameters below narrow it.
		    ListShowParameter listShowParameter = new ListShowParameter();
		    listShowParameter.setBillFormId("gl_voucher");
		    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		    listShowParameter.setShowFilter(false);
		    listShowParameter.setShowQuickFilter(false);
		    FilterInfo info = this.param.getFilter();
		    // orgStr starts from the builder org and is replaced by the filter org when the
		    // builder value is null or zero.
		    String orgStr = String.valueOf(this.orgId);
		    Long orgLong = Long.valueOf(0L);
		    if (this.orgId == null || this.orgId.longValue() == 0L) {
		    	orgLong = info.getLong("org");
		    	orgStr = orgLong.toString();
		    	}   
		    String curStr = info.getString("currency");

		    long periodType = info.getLong("periodtype");
		    Long bookType = info.getLong("booktype");
		    long startPeriod = info.getLong("startperiod");
		    long endPeriod = info.getLong("endperiod");
		    Date dateBegin = info.getDate("datebegin");
		    Date dateEnd = info.getDate("dateend");   
		    // The account number from the builder goes to the list as "subjectNumber".
		    String subjectNumber = this.number;
		    if (dateBegin != null && dateEnd != null) {
		      DynamicObject sp = GLUtil.getPeriodByDate(dateBegin, periodType);
		      DynamicObject ep = GLUtil.getPeriodByDate(dateEnd, periodType);
		      if (sp != null && ep != null) {
		        startPeriod = sp.getLong("id");
		        endPeriod = ep.getLong("id");
		      } 
		    }

		    AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(orgStr), bookType.longValue());
		    if (book != null) {
		      long startPeriodOnBook = book.getStartPeriodId();
		      if (startPeriodOnBook > startPeriod) {
		        startPeriod = startPeriodOnBook;
		        if (startPeriod > endPeriod) {
		          endPeriod = startPeriod;
		        } 
		      } 
		    }
		    // The end period is always loaded; its "enddate" fills a missing end date and its
		    // "begindate" fills a missing begin date.
		    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(endPeriod), "bd_period");
		    if (dateEnd == null) {
		      dateEnd = period.getDate("enddate");
		    }
		    if (dateBegin == null) {
		      dateBegin = period.getDate("begindate");
		    }

		    // Org and book type are passed as strings, while period type and period ids are passed
		    // as Long values.
		    listShowParameter.getCustomParams().put("org", orgStr);
		    listShowParameter.getCustomParams().put("booktype", bookType.toString());
		    listShowParameter.getCustomParams().put("periodtype", Long.valueOf(periodType));
		    listShowParameter.getCustomParams().put("startperiod", Long.valueOf(startPeriod));
		    listShowParameter.getCustomParams().put("endperiod", Long.valueOf(endPeriod));
		    listShowParameter.getCustomParams().put("datebegin", dateBegin);
		    listShowParameter.getCustomParams().put("dateend", dateEnd);
		    listShowParameter.getCustomParams().put("subjectNumber", subjectNumber);

		    // "allcurrency" and "basecurrency" add no currency parameter; any other value must
		    // parse as a Long id.
		    if (!curStr.equals("allcurrency") && !curStr.equals("basecurrency")) {
		      listShowParameter.getCustomParams().put("currency", Long.valueOf(curStr));
		    }

		    // The filter list is forwarded only when it is non-null and non-empty.
		    if (StringUtils.isNotEmpty(this.filterList)) {
		      listShowParameter.getCustomParams().put("filterList", this.filterList);
		    }

		    // A debit row sets "creditlocal" to 0, and a credit row sets "debitlocal" to 0.
		    if (this.isDebit)
		      listShowParameter.getCustomParams().put("creditlocal", Integer.valueOf(0));
		    else {
		      listShowParameter.getCustomParams().put("debitlocal", Integer.valueOf(0));
		    }
		    this.view.showForm(listShowParameter);
		  }	
	
	 /**
	  * The constructor is private, so build() is the only way to create an instance; it copies
	  * every builder field into final fields.
	  */
	 private NavToSubLedgerRpt(SLBuilder builder) {
		    this.param = builder.param;
		    this.view = builder.view;
		    this.accId = builder.accId;
		    this.orgId = builder.orgId;
		    this.curId = builder.curId;
		    this.showSum = builder.showSum;
		    this.isDebit = builder.isDebit;
		    this.number = builder.number;
		    this.filterList = builder.filterList;
		  }
	 
	 /**
	  * Mutable builder; each build() call creates a new navigator from the builder's current
	  * values, and setters left uncalled keep null or false.
	  */
	 public static class SLBuilder {
		    private ReportQueryParam param;
		    private IFormView view;
		    private Long accId;
		    private Long orgId;
		    private Long curId;
		    private boolean showSum;
		    private boolean isDebit;
		    private String number;
		    private String filterList;

		    /**
		     * The source query and the view are the only values set at construction; the others
		     * come from the chained setters.
		     */
		    public SLBuilder(ReportQueryParam param, IFormView view) {
		      this.param = param;
		      this.view = view;
		    }

		    public SLBuilder accountId(Long accId) {
		      this.accId = accId;
		      return this;
		    }

		    public SLBuilder currencyId(Long curId) {
		      this.curId = curId;
		      return this;
		    }

		    public SLBuilder orgId(Long orgId) {
		      this.orgId = orgId;
		      return this;
		    }

		    public SLBuilder showSum(boolean showSum) {
		      this.showSum = showSum;
		      return this;
		    }

		    public SLBuilder number(String number) {
		      this.number = number;
		      return this;
		    }

		    public SLBuilder isDebit(boolean isDebit) {
		      this.isDebit = isDebit;
		      return this;
		    }

		    public SLBuilder filterList(String filterList) {
		      this.filterList = filterList;
		      return this;
		    }

		    public NavToSubLedgerRpt build() {
		      return new NavToSubLedgerRpt(this);
		    }
		  }

}
