/*
 * Backs a form that re-runs balance and cash-flow calculation for one account book, starting from
 * a chosen period. When the form opens, it fills the organisation, book type and period fields
 * from the first account book id passed in the "bookid" custom parameter. The "recal" button
 * calculates only the selected period, while "recalall" walks every period of the same period type
 * from the selected one up to the id returned by BalanceCheckHelper.getMaxVchPeriodId. Each
 * calculation goes through calculate, which holds a per-org, per-book-type lock, drains pending
 * log records, then recalculates the period.
 */
package kd.fi.gl.formplugin.accountbook;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.BalanceCheckHelper;

public class BalanceRecalculateFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons go to click, which tells them apart by control key.
		this.addClickListeners("recal", "recalall");
		BasedataEdit startperiod = (BasedataEdit) this.getControl("period");
		// Limits the period picker to periods of the form's period type whose id is at least the
		// start period id.
		startperiod.addBeforeF7SelectListener(evt -> {
			ListShowParameter show = (ListShowParameter) evt.getFormShowParameter();
			
			long periodType = (long) getModel().getValue("periodtype_id");
			long startPeriod = (long) getModel().getValue("startperiod_id");

			QFilter ftypeId = new QFilter("periodtype", QCP.equals, periodType);
			QFilter fid2 = new QFilter("id", QCP.large_equals, startPeriod);

			show.getListFilterParameter().getQFilters().add(fid2.and(ftypeId));
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The parameter is read as a List of Long and only its first id is used, so a missing or
		// empty list leaves every field unset.
		Object ids = this.getView().getFormShowParameter().getCustomParam("bookid");
		if (ids != null) {
			List<Long> list = (List<Long>) ids;
			if (list.size() == 0) {
				return;
			}
			long id = list.get(0);
			QFilter filter = new QFilter("id", "=", id);
			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
					"org,bookstype,startperiod,curperiod,periodtype", new QFilter[] { filter });
			IDataModel model = this.getModel();
			model.setValue("org", book.getLong("org"));
			model.setValue("booktype", book.getLong("bookstype"));
			// The selected period starts equal to the book's start period, so the picker filter
			// initially allows every period from the start onward.
			model.setValue("period", book.getLong("startperiod"));
			model.setValue("startperiod", book.getLong("startperiod"));
			model.setValue("curperiod", book.getLong("curperiod"));
			model.setValue("periodtype", book.getLong("periodtype"));
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();
		String key = c.getKey();
		// exec is overwritten by each call, and every call shows its own tip, so one click on
		// "recal" produces two tips: balance, then cash flow.
		boolean exec = true;
		if (key.equals("recal")) {
			long orgId = (long) this.getModel().getValue("org_id");
			long bookTypeId = (long) this.getModel().getValue("booktype_id");
			long periodId = (long) this.getModel().getValue("period_id");
			exec = calculate(orgId, bookTypeId, periodId, "gl_balance_log");
			showProcessMsg(LockKey.BalanceCal, exec);
			exec = calculate(orgId, bookTypeId, periodId, "gl_cashflow_log");
			showProcessMsg(LockKey.CashflowCal, exec);
		} else if (key.equals("recalall")) {
			
			long orgId = (long) this.getModel().getValue("org_id");
			long bookTypeId = (long) this.getModel().getValue("booktype_id");
			long periodId = (long) this.getModel().getValue("period_id");
			long periodType = (long) this.getModel().getValue("periodtype_id");
			
			long endperiodid = BalanceCheckHelper.getMaxVchPeriodId(orgId, bookTypeId,
					(long) this.getModel().getValue("curperiod_id"));
			
			QFilter ftypeId = new QFilter("periodtype", QCP.equals, periodType);
			QFilter fid1 = new QFilter("id", QCP.large_equals, periodId);
			// Both id bounds are inclusive. For example, a selected id of 10 and an end id of 12
			// gives periods 10, 11 and 12, which means six calculations and six tips.
			QFilter fid2 = new QFilter("id", QCP.less_equals, endperiodid);
			
			// Ordering by id makes periods run in ascending id order, balance before cash flow
			// within each period.
			DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id",
					new QFilter[] { fid1, fid2, ftypeId}, "id");
			
			// An empty range runs nothing and shows no tip.
			if(!col.isEmpty()) {
				for(DynamicObject obj : col) {
					exec = calculate(orgId, bookTypeId, obj.getLong("id"), "gl_balance_log");
					showProcessMsg(LockKey.BalanceCal, exec);
					exec = calculate(orgId, bookTypeId, obj.getLong("id"), "gl_cashflow_log");
					showProcessMsg(LockKey.CashflowCal, exec);
				}
			}
		}
	}

	/**
	 * A false result from calculate is shown as the "background threads is running" tip rather
	 * than as a failure message.
	 */
	private void showProcessMsg(LockKey lockKey, boolean success) {
		if (success) {
			this.getView().showTipNotification(String.format("%s recalculate success", lockKey));
		} else {
			this.getView().showTipNotification("background threads is running,please wait...");
		}
	}

	private boolean calculate(long orgId, long bookTypeId, long periodId, String tableName) {
		// Any table name other than "gl_balance_log" selects the cash-flow lock and calculator.
		LockKey lockKey = "gl_balance_log".equals(tableName) ? LockKey.BalanceCal : LockKey.CashflowCal;
		return Lock.tryLock(orgId, bookTypeId, lockKey, () -> {
			int count = 0;

			ICalculator calculator = "gl_balance_log".equals(tableName) ? CalculatorFactory.createBalanceCalculator()
					: CalculatorFactory.createCashflowCalculator();
			// process pending log records until none remain
			while (true) {
				// Each batch runs in its own new transaction, so earlier batches stay committed if
				// a later one fails; the loop ends once calculate returns zero or less.
				try (TXHandle txh = TX.requiresNew()) {
					count = calculator.calculate(orgId, bookTypeId);
				}
				if (!(count > 0)) {
					break;
				}
			}
			// The final recalculation also gets its own transaction; on an exception it is marked
			// for rollback and the exception is rethrown out of the locked block.
			try (TXHandle txh = TX.requiresNew()) {
				try {
					calculator.reCalculate(orgId, bookTypeId, periodId);
				} catch (Exception ex) {
					txh.markRollback();
					throw ex;
				}
			}
		});
	}
	
	/**
	 * The pool is static, so all instances of this plugin share it.
	 */
	static ThreadPool threadPool = ThreadPools.newCachedThreadPool("recalcAllBalance", 8, 16);


	/**
	 * Submits one balance-only calculate task per org and period to the shared pool, then waits
	 * for the tasks in submission order; the first failing task is rethrown as a RuntimeException,
	 * and the remaining futures are not awaited.
	 */
	private void recalcAllBalance(long bookTypeId, long periodType) {
		QFilterBuilder builder = new QFilterBuilder();
		builder.add(new QFilter("bookstype", QCP.equals, bookTypeId));
		builder.add(new QFilter("periodtype", QCP.equals, periodType));
		builder.add(new QFilter("number", "like", "5B%"));
		
		DynamicObjectCollection orgList = QueryServiceHelper.query("gl_accountbook", "org", builder.toArray(new QFilter[0]));
		
		long[] periodIds = {120220010L};
		
		List<Future<String>> taskRefList = new LinkedList<>();
		for (long period : periodIds) {
			for (DynamicObject obj : orgList) {
				
				Future f = threadPool.submit(()->{
					long orgId = obj.getLong("org");
					System.out.println(String.format("Start: Period=%s\tOrg=%s", period, orgId));
					
					long time = System.currentTimeMillis();
					boolean result = false;

					result = calculate(orgId, bookTypeId, period, "gl_balance_log");
					
					String resultText = String.format("--> Completed: Period=%s\tOrg=%s\tExecute=%s\tTimeCost=%s", period, orgId, result, System.currentTimeMillis() - time);
					System.out.println(resultText);
					return resultText;
				});

				taskRefList.add(f);
			}
		}
		
		// f.get blocks until that task finishes.
		for(Future<String> f : taskRefList) {
			try {
				System.out.println(f.get());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

}
