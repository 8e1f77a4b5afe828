/*
 * Provides the script functions ToUpper, getDBNames, getBalanceDBNames and mod used in
 * partitioning expressions. Both DB-name functions reduce their arguments to a year, a period and
 * a company-code id, then call getResult to build the database name. For a year from 2020 on and a
 * period from 3 on, getResult appends the company code's group value. It reads that value from a
 * table loaded once from BK_CompanyCode and kept for the life of the cluster object.
 */
package com.vellelia.yes.mid.mysqls.group;

import com.vellelia.yes.mid.connection.dbmanager.mysqls.MultiDBManager;
import com.vellelia.yes.mid.mysqls.group.meta.TableGroupProps;
import com.vellelia.yes.mid.mysqls.resultset.SimpleDocumentDBUtil;
import com.vellelia.yes.parser.BaseFunImpl;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.parser.BaseFunImplCluster;
import com.vellelia.yigo.parser.IEvalContext;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class GroupsFunImplCluster extends BaseFunImplCluster {

	/**
	 * Caches the oid and groupvalue rows. It is volatile so the double-checked load in getResult
	 * publishes the table fully built to other threads.
	 */
	private volatile DataTable bk_companyCodeDataTable;

	class ToupperImpl extends BaseFunImpl {

		public Object eval(String name, IEvalContext context, Object[] args, IExecutor executor) throws Throwable {
			String value = TypeConvertor.toString(args[0]);
			String result = value.toUpperCase();
			return result;
		}
	}

	class getDBNamesImpl extends BaseFunImpl {
		public Object eval(String name, IEvalContext context, Object[] args, IExecutor executor) throws Throwable {
			// Arguments are year, period and company-code id, in that order.
			int year = TypeConvertor.toInteger(args[0]);
			int period = TypeConvertor.toInteger(args[1]);
			Long companyCodeID = TypeConvertor.toLong(args[2]);
			String result = getResult(year, period, companyCodeID);
			return result;
		}
	}

	class getBalanceDBNamesImpl extends BaseFunImpl {
		public Object eval(String name, IEvalContext context, Object[] args, IExecutor executor) throws Throwable {
			Object arg = args[0];
			Long companyCodeID;
			// When the first argument is exactly an ArrayList, only its first element is used as
			// the company-code id.
			if (arg.getClass().getName().equalsIgnoreCase("java.util.ArrayList")) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> argList = (ArrayList<Object>) arg;
				companyCodeID = TypeConvertor.toLong(argList.get(0));
			} else {
				companyCodeID = TypeConvertor.toLong(args[0]);
			}
			Long fiscalYearPeriod = TypeConvertor.toLong(args[1]);
			// The second argument packs a year and a three-digit period: 2023005 gives year 2023
			// and period 5.
			int year = TypeConvertor.toInteger(fiscalYearPeriod / 1000);
			int period = TypeConvertor.toInteger(fiscalYearPeriod % 1000);
			String result = getResult(year, period, companyCodeID);
			return result;
		}
	}

	private String getResult(int year, int period, Long companyCodeID) throws Throwable {
		String result = "";
		// Before 2020 the name depends on the year only, e.g. DB2019.
		if (year < 2020) {
			result = "DB" + year;
		} else {
			// From period 3 on, the name carries the company code's group value: year 2023, period
			// 5 and group A give DB2023005_A. Periods below 3 give names such as DB2023001 with no
			// suffix.
			if (period >= 3) {
				if (bk_companyCodeDataTable == null) {
				synchronized (this) {
				if (bk_companyCodeDataTable == null) {
					String dsnName = TableGroupProps.getInstance().getOneDSNName("BK_CompanyCode");
					Connection connection = null;
					PreparedStatement preparedStatement = null;
					ResultSet rs = null;
					try {
						connection = MultiDBManager.getJDBCConnection(dsnName);
						String sql = new StringBuilder(128).append("SELECT oid,groupvalue").append(" FROM ").append("BK_CompanyCode").toString();
						// populate rewinds the result set, so it must be scrollable
						preparedStatement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
						rs = preparedStatement.executeQuery();
						bk_companyCodeDataTable = SimpleDocumentDBUtil.populate(rs);
					} finally {
						if (preparedStatement != null)
							preparedStatement.close();
						if (rs != null)
							rs.close();
						if ((connection != null) && (!connection.isClosed()))
							connection.close();
					}
				}
				}
				}
				// A company-code id with no matching row leaves the group empty, so the name ends
				// in a bare underscore.
				String group = "";
				int count = bk_companyCodeDataTable.size();
				for (int pos = 0; pos < count; pos++) {
					if (bk_companyCodeDataTable.getLong(pos, 0).equals(companyCodeID)) {
						group = bk_companyCodeDataTable.getString(pos, 1);
						break;
					}
				}
				result = "DB" + year + String.format("%03d", period) + "_" + group;
			} else {
				result = "DB" + year + String.format("%03d", period);
			}
		}
		return result;
	}

	class ModImpl extends BaseFunImpl {
		public Object eval(String name, IEvalContext context, Object[] args, IExecutor executor) throws Throwable {
			if (args.length != 2) {
				throw new RuntimeException("mod公式必须要有两个参数");
			}
			BigDecimal v1 = TypeConvertor.toBigDecimal(args[0]);
			BigDecimal v2 = TypeConvertor.toBigDecimal(args[1]);
			// BigDecimal.remainder keeps the dividend's sign, so mod(-7, 3) gives -1; the result
			// is then converted to an Integer.
			BigDecimal result = v1.remainder(v2);
			return TypeConvertor.toInteger(result);
		}
	}

	public Object[][] getImplTable() {
		return new Object[][] { { "ToUpper", new ToupperImpl() }, { "getDBNames", new getDBNamesImpl() }, { "getBalanceDBNames", new getBalanceDBNamesImpl() },
				{ "mod", new ModImpl() } };
	}
}
