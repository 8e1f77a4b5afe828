/*
 * Routes database work across several named data sources, keeping one cached JDBC connection per
 * data source name in one of two maps, a plain map and an XA map. Which map a lookup fills depends
 * on whether begin() has started an Atomikos XA transaction, so write paths call begin() before
 * they fetch a connection. commit() and rollback() process the cached DB requests, the head-data
 * mover and the OID pool, then the XA transaction, then every plain connection, in that order.
 * Schema, dialect and metadata questions go to a second manager built lazily for the default data
 * source. close() releases that manager, any open XA transaction and all cached connections.
 */
package com.vellelia.yes.mid.connection.dbmanager.mysqls;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.vellelia.erp.mid.util.DocumentDBUtil;
import com.vellelia.erp.performance.Performance;
import com.vellelia.yes.common.struct.HashMapIgnoreCase;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.connection.DruidConnectionFactory;
import com.vellelia.yes.mid.connection.MdbConnectionProfile;
import com.vellelia.yes.mid.connection.MdbDSNItems;
import com.vellelia.yes.mid.connection.MultiDBDSNItem;
import com.vellelia.yes.mid.connection.MultiDBManagerFactory;
import com.vellelia.yes.mid.connection.XAConnectionFactory;
import com.vellelia.yes.mid.connection.dbmanager.BatchPsPara;
import com.vellelia.yes.mid.connection.dbmanager.GeneralDBManager;
import com.vellelia.yes.mid.connection.dbmanager.PsPara;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedAlter;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSql;
import com.vellelia.yes.mid.dbcache.parsedsql.ParsedSqls;
import com.vellelia.yes.mid.migration.period.DataTableBatchPsPara;
import com.vellelia.yes.mid.mysqls.dbstruct.DBStruct;
import com.vellelia.yes.mid.mysqls.execute.MoveHeadDataAfterGroupDetailChangeDSN;
import com.vellelia.yes.mid.mysqls.oidpool.OIDPool;
import com.vellelia.yes.mid.mysqls.processselect.Unions;
import com.vellelia.yes.mid.mysqls.resultset.JoinResultSet;
import com.vellelia.yes.mid.mysqls.resultset.LimitProcess;
import com.vellelia.yes.mid.mysqls.resultset.UnionResultSet;
import com.vellelia.yes.mid.mysqls.sql.SelectSqlInfo;
import com.vellelia.yes.mid.mysqls.sql.SqlInfos;
import com.vellelia.yes.mid.util.PropertyUtil;
import com.vellelia.yes.struct.abstractdatatable.SortCriteria;
import com.vellelia.yes.tools.preparesql.PrepareSQL;
import com.vellelia.yigo.meta.factory.MetaFactory;
import com.vellelia.yigo.meta.schema.MetaSchemaColumn;
import com.vellelia.yigo.meta.schema.MetaSchemaTable;
import com.vellelia.yigo.mid.connection.DataBaseInfo;
import com.vellelia.yigo.mid.connection.IConnectionFactory;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;

import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.query.extend.ParseHelper;
import net.dallatro.jsqlparser.statement.select.PlainSelect;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager that splits statements and connections by data source name, on top of the
 * single-connection behaviour inherited from GeneralDBManager.
 */
public class MultiDBManager extends GeneralDBManager {

	private static final Logger logger = LoggerFactory.getLogger(MultiDBManager.class);
	
	/**
	 * The profile given here is the one getDBType() and getNewDBManager() read, so key escaping
	 * follows this profile and not the default data source.
	 */
	public MultiDBManager(IConnectionProfile profile, Connection connection) {
		super(profile, connection);
	}

	
	/**
	 * Plain JDBC connections keyed by data source name, created lazily with auto-commit off.
	 * getConnectionByDSNName fills this map only while utxa is null, and
	 * getJDBCConnectionByDSNName always fills it. commit() and rollback() loop over it, and
	 * close() closes its connections and sets it back to null.
	 */
	private Map<String, Connection> thread_allConnections = null;
	
	/**
	 * XA-capable connections keyed by data source name, filled only while utxa is non-null.
	 * commit() and rollback() do not loop over this map, and close() is the only place that closes
	 * these connections one by one.
	 */
	private Map<String, Connection> thread_allXAConnections = null;
	
	/**
	 * 为 true 时 begin() 不开启 XA 事务
	 */
	private boolean ignoreXA = false;

	/**
	 * With true, begin() returns at once, so later connection lookups stay on the plain map and
	 * writes rely on the per-connection commit loop.
	 */
	public void setIgnoreXA(boolean ignoreXA) {
		this.ignoreXA = ignoreXA;
	}

	/**
	 * Created on first getOIDToDSNName() call. While it is null, commit() and rollback() skip the
	 * OID pool step entirely.
	 */
	private OIDPool oidToDSNName;

	public OIDPool getOIDToDSNName() {
		if(oidToDSNName == null) {
			oidToDSNName = new OIDPool(this);
		}
		return oidToDSNName;
	}

	/**
	 * Non-null only from a begin() that found no transaction on the thread until the next
	 * commit(), rollback() or close(). Whether it is null decides which connection map
	 * getConnectionByDSNName uses.
	 */
	private UserTransactionManager utxa = null;
	private MoveHeadDataAfterGroupDetailChangeDSN moveHeadDataAfterGroupDetailChangeDSN;
	/**
	 * This class only ever sets it to true. Once it is set, every later begin() returns at the
	 * first check.
	 */
	private boolean isBegin = false;
	
	/**
	 * Opens a global transaction at most once per manager and does nothing when one is already
	 * marked begun or XA is ignored. Any failure from the transaction manager is rethrown wrapped
	 * in a RuntimeException.
	 */
	public void begin() throws SQLException {
		
		if(isBegin || ignoreXA) 
			return;

		if(utxa == null){
			try {

				logger.debug("MultiDBManager.begin().当前线程：{}",Thread.currentThread().getId());
			
				// 只在当前没有事务时开启新的 XA 事务
				UserTransactionManager utm = new UserTransactionManager();
				
				// If the thread already carries a transaction, utxa stays null and no new one is
				// started, so this manager keeps using plain connections while isBegin still
				// becomes true below.
				if(utm.getTransaction()==null) {					
					utxa = utm;
					
					// Under JTA a timeout of zero restores the transaction service's default
					// timeout. It does not mean "no timeout".
					utxa.setTransactionTimeout(0);
					utxa.begin();
					logger.debug("XA事务启动============{}",this.hashCode());
				}
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Set even when the branch above did not start a transaction, so the lookup is not
		// retried.
		isBegin = true;
	}
	
	/**
	 * Lazily built by getDBStruct(), and checkTableExist reads table names from it.
	 */
	private DBStruct dbStruct;
	/**
	 * Separate manager for the default data source, created by getDBManagerDefaultDSN and closed
	 * and cleared in close(). Most dialect and metadata methods below delegate to it.
	 */
	private IDBManager dbManagerDefaultDSN;
	

	public DBStruct getDBStruct() {
		if (dbStruct == null) {
			dbStruct = new DBStruct(this);

		}
		return dbStruct;
	}

	/**
	 * Creating the mover here is what enables its submit and rollback steps in moveHeadData,
	 * commit() and rollback().
	 */
	public MoveHeadDataAfterGroupDetailChangeDSN getMoveHeadDataAfterGroupDetailChangeDSN() {
		if (moveHeadDataAfterGroupDetailChangeDSN == null) {
			moveHeadDataAfterGroupDetailChangeDSN = new MoveHeadDataAfterGroupDetailChangeDSN();
		}
		return moveHeadDataAfterGroupDetailChangeDSN;
	}

	/**
	 *
	 * copies some rows from another DSN to this DSN
	 * 从别的DSN拷贝一些行到本DSN
	 *
	 * @param headTableName
	 * @throws Throwable
	 */
	public void moveHeadData(String headTableName) throws Throwable {
		// If the mover was never created through its getter, the call does nothing.
		if(moveHeadDataAfterGroupDetailChangeDSN != null) {
			this.moveHeadDataAfterGroupDetailChangeDSN.submit(this, headTableName);
		}
	}

	/**
	 * The order is cached requests, then head-data moves, then the OID pool, then the XA commit,
	 * then each plain connection. Any Throwable triggers a full rollback() and is rethrown as a
	 * RuntimeException. The performance action is ended only on success.
	 */
	@Override
	public void commit() throws SQLException {
		Object[] actions = {"DB commit"};
		int action = Performance.startAction(actions);
		try {			
			if(this.cacheDBRequest != null) {
				this.cacheDBRequest.submit();
			}
			if(this.moveHeadDataAfterGroupDetailChangeDSN != null){
				this.moveHeadDataAfterGroupDetailChangeDSN.submit(this);
			}
			
			if(this.oidToDSNName != null){
				// OID pool failures are only logged at debug level, so they do not abort the
				// commit.
				try{
					this.oidToDSNName.commit();
				} catch(Throwable e){
					logger.debug(e.getMessage());
				}
			}
			
			if (utxa != null) {
				try {
					// utxa is set but the thread has no transaction. Throwing here goes through
					// the outer catch and into rollback().
					if(utxa.getTransaction() == null){
						throw new RuntimeException("utxa.commit，不应该运行到这里  " + this.hashCode());
					}
					utxa.commit();
					// Clearing utxa sends later getConnectionByDSNName calls back to the plain map
					// until begin() opens a new transaction.
					utxa = null;
					logger.debug("XA事务提交==============={}",this.hashCode());
				} catch (Exception e) {
					throw new RuntimeException("utxa.commit时出错  " + this.hashCode(), e);
				}
			}

			// Plain connections were opened with auto-commit off, so their work is persisted only
			// by this loop, after the XA commit.
			if(thread_allConnections != null) {
				for(Connection con : thread_allConnections.values()) {
					con.commit();
				}
			}
		} catch (Throwable e) {
			// A RuntimeException passes through unchanged, and any other Throwable is wrapped with
			// a fixed message.
			this.rollback();
			throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException("MultiDBManager.commit时出错，请联系开发人员，谢谢。", e);
		}		
		Performance.endActive(action, actions);
	}

	/**
	 * Follows the same order as commit(). XA rollback errors are swallowed and utxa is cleared in
	 * the finally block. A failing plain-connection rollback propagates as SQLException and stops
	 * the loop.
	 */
	@Override
	public void rollback() throws SQLException {
		
		if (this.cacheDBRequest != null) {
			this.cacheDBRequest.rollback();
		}
		
		if(this.moveHeadDataAfterGroupDetailChangeDSN != null) {
			this.moveHeadDataAfterGroupDetailChangeDSN.rollback();
		}
		
		if(oidToDSNName != null) {
			this.oidToDSNName.rollback();
		}

		if (utxa != null) {
			logger.debug("XA事务回滚================={}",this.hashCode());
			try {
				utxa.rollback();
			}catch (Exception e) {
			} finally {
				utxa = null;
			}
		}

		if(thread_allConnections != null) {
			for(Connection con : thread_allConnections.values()) {
				con.rollback();
			}
		}
	}

	/**
	 * An XA transaction still open at close time is rolled back, so closing without commit()
	 * discards those writes. Only connections not already closed are closed, and both maps are
	 * emptied and set to null so a later lookup builds fresh connections.
	 */
	@Override
	public void close() throws SQLException {
		
		// 关闭默认数据源的 DBManager
		if(dbManagerDefaultDSN != null) {
			dbManagerDefaultDSN.close();
			dbManagerDefaultDSN = null;
		}

		if (utxa != null) {
			try {
				utxa.rollback();
			}catch (Exception e) {
				logger.debug(e.getMessage());
			}
			utxa = null;
			logger.debug("XA事务关闭==============={}",this.hashCode());
		}
		
		if(thread_allConnections != null) {
			for (Connection con : thread_allConnections.values()) {
				if (!con.isClosed()) {
					con.close();
				}
			}
			thread_allConnections.clear();
			thread_allConnections = null;
		}
		if(thread_allXAConnections != null) {
			
			for(Connection con : thread_allXAConnections.values()) {
				if(!con.isClosed()) {					
					con.close();
				}
			}
			thread_allXAConnections.clear();
			thread_allXAConnections = null;
		}
	}

	/**
	 * A statement whose trimmed text does not start with "select" (any case) opens the transaction
	 * first. For example, "  update T set A=1" calls begin(), while " SELECT * from T" does not.
	 * Execution goes through MultiDBPreparedStatement bound to this manager.
	 */
	@Override
	public PreparedStatement prepareStatementJDBC(String sql) throws SQLException {
		if (!StringUtils.startsWithIgnoreCase(sql.trim(), "select")) {
			// 非查询语句需要开启事务
			this.begin();
		}
		PreparedStatement result = new MultiDBPreparedStatement(this,sql);
		return result;
	}

	/**
	 * Unlike prepareStatementJDBC, no begin() happens here. Write paths reach begin() through
	 * createUpdateStatement instead.
	 */
	@Override
	protected Statement createStatementJDBC() throws SQLException {
		PreparedStatement result = new MultiDBPreparedStatement(this);
		return result;
	}


	/**
	 * 通过数据源的name获取Connection
	 * @param dsnName 数据源name
	 * @return connection
	 * @throws SQLException
	 */
	public Connection getConnectionByDSNName(String dsnName) throws SQLException {
		// The map is chosen by utxa at call time. For example, asking for "A" before begin()
		// caches a plain connection, and asking again inside the XA transaction caches a second,
		// XA connection for "A". Each map holds at most one connection per name.
		if(this.utxa == null) { // 未开启 XA 事务，就用非XA支持的Connection
			if (thread_allConnections == null) {
				thread_allConnections = new HashMap<String, Connection>();
			}
			if (!thread_allConnections.containsKey(dsnName)) {
				Connection connection = getJDBCConnection(dsnName);
				thread_allConnections.put(dsnName, connection);
			}
			return thread_allConnections.get(dsnName);
			
		} else { // 已开启 XA 事务，就用XA支持的Connection
			if(thread_allXAConnections == null) {
				thread_allXAConnections = new HashMap<String, Connection>();
			}
			if(!thread_allXAConnections.containsKey(dsnName)) {
				Connection connection = createXAConnection(dsnName);
				thread_allXAConnections.put(dsnName, connection);
			}
			return thread_allXAConnections.get(dsnName);
		}
	}

	/**
	 * 用于获取一个不在事务管理下的连接
	 * @param dsnName 数据源名称
	 * @return 数据库连接
	 * @throws SQLException
	 */
	public Connection getJDBCConnectionByDSNName(String dsnName) throws SQLException {

		// Uses the same plain map as getConnectionByDSNName, so both return the same instance for
		// a name. commit() and rollback() still commit or roll it back with the other plain
		// connections.
		if (thread_allConnections == null) {
			thread_allConnections = new HashMap<String, Connection>();
		}
		if (!thread_allConnections.containsKey(dsnName)) {
			Connection connection = getJDBCConnection(dsnName);
			thread_allConnections.put(dsnName, connection);
		}
		return thread_allConnections.get(dsnName);

	}
	
	/**
	 * create XA connection 
	 * @param dsnName 数据源name
	 * @return XA connection
	 * @throws SQLException
	 */
	private Connection createXAConnection(String dsnName) throws SQLException {
		// Copies every setting of the data source item, including its connection type, both driver
		// names and both extension maps, into a fresh profile. The connection comes from
		// XAConnectionFactory. Creation errors are rethrown naming the data source, and
		// auto-commit is turned off.
		MultiDBDSNItem dbDSNItem = MdbDSNItems.instance.getDSNItem(dsnName);
		if (dbDSNItem == null) {
			throw new RuntimeException("DSN " + dsnName + "不存在。");
		}
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey(dbDSNItem.getName());
		
		profile.setDBType(dbDSNItem.getDBType());
		profile.setConnectionType(dbDSNItem.getConnectionType());
		profile.setDriver(dbDSNItem.getDriver());
		profile.setURL(dbDSNItem.getURL());
		profile.setUser(dbDSNItem.getUser());
		profile.setPassword(dbDSNItem.getPassword());
		profile.setExtPropMap(dbDSNItem.getExtPropMap());
		profile.setExtPropMap2(dbDSNItem.getExtPropMap2());
		profile.setDriverExt(dbDSNItem.getDriverExt());
		IConnectionFactory connectionFactory = new XAConnectionFactory();
		Connection connection;
		try {
			connection = connectionFactory.getConnection(profile);
		} catch (Throwable e) {
			throw new RuntimeException("创建数据库连接出错，" + profile.getKey(), e);
		}
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * 通过dsnName获取DBManager
	 * @param dsnName 数据源name
	 * @return DBManager
	 * @throws Throwable
	 */
	public IDBManager getDBManagerByDsnName(String dsnName) throws Throwable {
		// The connection is fetched through this manager first, so the returned manager works on
		// the same cached connection, XA or plain, as this one. The profile uses connection type
		// 3, the item's DriverExt as driver and its second extension map.
		Connection connectionByDSNName = this.getConnectionByDSNName(dsnName);
		MultiDBDSNItem dbDSNItem = MdbDSNItems.instance.getDSNItem(dsnName);
		if (dbDSNItem == null) {
			throw new RuntimeException("DSN " + dsnName + "不存在。");
		}
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey(dbDSNItem.getName());
		profile.setDBType(dbDSNItem.getDBType());
		profile.setConnectionType(3);
		profile.setDriver(dbDSNItem.getDriverExt());
		profile.setURL(dbDSNItem.getURL());
		profile.setUser(dbDSNItem.getUser());
		profile.setPassword(dbDSNItem.getPassword());
		profile.setExtPropMap(dbDSNItem.getExtPropMap2());
		MultiDBManagerFactory dbf = new MultiDBManagerFactory(false);
		IDBManager dbManager = dbf.getDBManager(profile, connectionByDSNName);
		return dbManager;
	}

	/**
	 * 通过dsnName获取DBManager
	 * @param dsnName 数据源name
	 * @return DBManager
	 * @throws Throwable
	 */
	public static  IDBManager createDBManager(String dsnName) throws Throwable {
		// Builds the same profile as getDBManagerByDsnName but passes no connection to the
		// factory, so the result is not tied to this manager's connection maps.
		MultiDBDSNItem dbDSNItem = MdbDSNItems.instance.getDSNItem(dsnName);
		if (dbDSNItem == null) {
			throw new RuntimeException("DSN " + dsnName + "不存在。");
		}
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey(dbDSNItem.getName());
		profile.setDBType(dbDSNItem.getDBType());
		profile.setConnectionType(3);
		profile.setDriver(dbDSNItem.getDriverExt());
		profile.setURL(dbDSNItem.getURL());
		profile.setUser(dbDSNItem.getUser());
		profile.setPassword(dbDSNItem.getPassword());
		profile.setExtPropMap(dbDSNItem.getExtPropMap2());
		MultiDBManagerFactory dbf = new MultiDBManagerFactory(false);
		return dbf.getDBManager(profile);
	}
	

	/**
	 * get Connection by dsnName
	 * @param dsnName 数据源name
	 * @return  Connection
	 * @throws SQLException
	 */
	public static Connection getJDBCConnection(String dsnName) throws SQLException {
		// Builds a Druid-backed connection with auto-commit off. The driver class comes from the
		// item's DriverExt. Driver and extension settings read from property files are stored back
		// on the shared item, so later calls for the same name skip the file reads.
		MultiDBDSNItem dbDSNItem = MdbDSNItems.instance.getDSNItem(dsnName);
		if (dbDSNItem == null) {
			throw new RuntimeException("DSN " + dsnName + "不存在。");
		}
		MdbConnectionProfile profile = new MdbConnectionProfile();
		profile.setKey(dbDSNItem.getName());
		profile.setConnectionType(3);
		String clsname = dbDSNItem.getDriverExt();
		// The fallback reads "<dsnName>.properties". Every failure in this block, including a
		// missing DriverExt key, is only logged at debug level, so the profile can end up with a
		// null driver.
		if(clsname == null) {

			try {
				InputStream fis = PropertyUtil.readProperties(dsnName+".properties");
				PropertyResourceBundle dsnBundle = new PropertyResourceBundle(fis);
				fis.close();
				if(!dsnBundle.containsKey("DriverExt")) {
					throw new RuntimeException("数据源："+dsnName+"未设置 DriverExt");
				}
				clsname = dsnBundle.getString("DriverExt");
				dbDSNItem.setDriverExt(clsname);
			}catch(Throwable e) {
				logger.debug(e.getMessage());
			}
		}
		profile.setDriver(clsname);
		profile.setURL(dbDSNItem.getURL());
		profile.setUser(dbDSNItem.getUser());
		profile.setPassword(dbDSNItem.getPassword());

		// When the item has no second extension map yet, every key of druid.properties is copied
		// onto it. Unlike the driver fallback, a failure here is rethrown.
		if(dbDSNItem.getExtPropMap2() == null) { // 读取druid 连接配置（主要用于druid）
			try {
				InputStream extfis = PropertyUtil.readProperties("druid.properties");
				PropertyResourceBundle extConfigBundle = new PropertyResourceBundle(extfis);
				extfis.close();
				Enumeration<String> extPropKeys = extConfigBundle.getKeys();
				while(extPropKeys.hasMoreElements()) {
					String extPropKey = extPropKeys.nextElement();
					String extPropValue = extConfigBundle.getString(extPropKey);
					dbDSNItem.addExtProp2(extPropKey, extPropValue);
				}
			}catch (Throwable e) {

				throw new RuntimeException(e);
			}
		}
		profile.setExtPropMap(dbDSNItem.getExtPropMap2());
		IConnectionFactory connectionFactory = new DruidConnectionFactory();
		Connection connection;
		try {
			connection = connectionFactory.getConnection(profile);
		} catch (Throwable e) {
			throw new RuntimeException("创建数据库连接出错，" + profile.getKey(), e);
		}
		connection.setAutoCommit(false);
		return connection;
	}

	@Override
	public IDBManager getNewDBManager() throws Throwable {
		MultiDBManagerFactory dbf = new MultiDBManagerFactory(true);
		return dbf.getDBManager(profile);
	}

	@Override
	public void initDataBaseInfo(DataBaseInfo info) throws Throwable {
		IDBManager dbManager = getDBManagerDefaultDSN();
		dbManager.initDataBaseInfo(info);
	}

	/**
	 * Statements of any other type are ignored without error.
	 */
	public void setParameterSOID(PreparedStatement ps, Long soid) {
		if (ps instanceof MultiDBPreparedStatement) {
			MultiDBPreparedStatement preparedStatementDelayExecute = (MultiDBPreparedStatement) ps;
			preparedStatementDelayExecute.setParameterSOID(soid);
		}
	}
	
	@Override
	protected void postProcessQueryDataTable(String sql, DataTable table, ResultSet resultSet) throws Throwable {
		// Runs only when a global metadata factory exists. The SQL text must map to a
		// SelectSqlInfo, or the cast fails.
		if (MetaFactory.getGlobalInstance() != null) {
			SelectSqlInfo sqlInfo = (SelectSqlInfo)SqlInfos.instance.getSqlInfo(sql);
			if(sqlInfo.getSelect().getSelectBody() instanceof PlainSelect){
				Expression having = ((PlainSelect)sqlInfo.getSelect().getSelectBody()).getHaving();
				// A HAVING clause of a plain select is turned into a DataTable filter and applied
				// to the rows already loaded.
				if(having != null){
					String sFilter =  ParseHelper.getParsedSqlUtil().getFilterByHaving(having, (PlainSelect)sqlInfo.getSelect().getSelectBody());
					table.setFilter(sFilter);
					table.filter();
				}
			}
			// For union SQL, or for results assembled by UnionResultSet or JoinResultSet, ordering
			// and the row limit are applied in memory to the finished table, sort first and then
			// limit.
			if(sqlInfo.getComplexSQL() instanceof Unions || resultSet instanceof UnionResultSet || resultSet instanceof JoinResultSet){
				this.processOrderBy(table, sql);
				LimitProcess.process(sql, table, null);
			}
		}
	}
	
	private void processOrderBy(DataTable table, String sql) throws Throwable {
		// A null or empty table is left untouched, and a query without sort criteria is not
		// re-sorted.
		if(table == null || table.size() == 0) {
			return;
		}
		SelectSqlInfo sqlInfo = (SelectSqlInfo)SqlInfos.instance.getSqlInfo(sql);
		SortCriteria[] vCriteria = sqlInfo.getSortCriteriaAlias();
		if (vCriteria != null && vCriteria.length != 0) {
			table.setSort(vCriteria);
			table.sort();
		}
	}
	
	/**
	 *  check table exist by tableKey
	 * @param tableKey 表名
	 * @return true/false
	 * @throws Throwable
	 */
	@Override
	public boolean checkTableExist(String tableKey) throws Throwable {
		// Checks through DBStruct against the default data source name instead of delegating to
		// the default-source manager.
		String dsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
		return this.getDBStruct().existTableName(dsnName, tableKey);
	}
	
	/**
	 * overWrite get table column
	 * @param tableKey 表名
	 * @return	HashSet<String></> table column
	 * @throws Throwable
	 */
	@Override
	public HashSet<String> getTableColumnSet(String tableKey) throws Throwable {
		// Delegates to the default-source manager and wraps any failure in a RuntimeException.
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getTableColumnSet(tableKey);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table index by tableKey
	 * @param tableKey 表名
	 * @return HashSet<String></> index set
	 * @throws Throwable
	 */
	@Override
	public HashSet<String> getIndexSet(String tableKey) throws Throwable {
		// Reads confirmed indexes of the default data source. Null means an empty set. Names are
		// upper-cased, so "idx_Order" becomes "IDX_ORDER", and names that differ only in case
		// collapse into one entry.
		HashSet<String> set = new HashSet<>();
		String dsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
		HashMapIgnoreCase<String> indexes = DBStruct.getConfirmedIndexes(dsnName, tableKey);
		if(indexes == null) {
			return set;
		}
		for (Map.Entry<String, String> indexName : indexes.entrySet()) {
			set.add(indexName.getKey().toUpperCase());
		}
		return set;
	}
	
	
	/**
	 * search index 
	 * @param indexName 	index name
	 * @return  String index def
	 * @throws Throwable
	 */
	@Override
	public String searchIndex(String indexName) throws Throwable {
		// Index, alter, column and view lookups below use the manager for the default data source,
		// whatever data source this manager's profile names.
		IDBManager iManager = getDBManagerDefaultDSN();
		return iManager.searchIndex(indexName);
	}

	/**
	 *  get sql by metaTable
	 * @param table
	 * @param list
	 * @return
	 * @throws Throwable
	 */
	@Override
	public String getAlterTableStr(MetaSchemaTable table, List<MetaSchemaColumn> list) throws Throwable {
		IDBManager iManager = getDBManagerDefaultDSN();
		return iManager.getAlterTableStr(table, list);
	}
	
	/**
	 * get creator table column functionality 
	 * @param column	column
	 * @return	SQL creator table column
	 * @throws Throwable
	 */
	@Override
	public String getColumnDef(MetaSchemaColumn column) throws Throwable {
		try {
			// The methods of this shape wrap the checked Throwable from the delegate in a
			// RuntimeException because their signatures declare no checked exception.
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getColumnDef(column);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * escape keyword
	 * @param key	keyword name
	 * @return keyword escaped
	 */
	@Override
	public String keyWordEscape(String key) {
		// With DB type 4 the key is wrapped in backticks as given, so "order" becomes `order`.
		// With type 8 it is upper-cased inside double quotes, giving "ORDER". Any other type
		// throws NotImplementedException.
		switch (this.getDBType()) {
			case 4:
				return new StringBuilder("`").append(key).append("`").toString();
			case 8:
				return new StringBuilder("\"").append(key.toUpperCase()).append("\"").toString();
			default:
				throw new NotImplementedException("Code is not implemented");
		}
	}

	/**
	 * escape keyword
	 * @param sb Stringbuilder
	 * @param key keyword name
	 * @return
	 */
	@Override
	public StringBuilder appendKeyWordEscape(StringBuilder sb, String key) {
		// Same rules as keyWordEscape, but appends to the caller's builder and returns it. For
		// example, "select " plus "name" under type 8 gives select "NAME".
		switch (this.getDBType()) {
		case 4:
			return sb.append("`").append(key).append("`");
		case 8:
			return sb.append("\"").append(key.toUpperCase()).append("\"");
		default:
			throw new NotImplementedException("Code is not implemented");
		}
	}

	/**
	 * 数据库类型
	 * @return dbType
	 */
	@Override
	public int getDBType() {
		// Read from this manager's own profile. Escaping therefore follows this profile, while the
		// delegated SQL fragments follow the default data source.
		return this.profile.getDBType();
	}

	/**
	 * @param dataType 	数据库的数据类型 如：varchar char
	 * @param value 	值
	 * @return SQL value
	 */
	@Override
	public String getConditionValue(int dataType, String value) {
		try {
			// Every call after the first reuses the cached default-source manager, so these
			// lookups do not open a new connection each time.
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getConditionValue(dataType, value);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 *
	 * @param columnName		字段名
	 * @param dataType  	    字段类型
	 * @param value 			值
	 * @return like condition sql
	 */
    @Override
    public String getLikeConditionValue(String columnName, int dataType, String value) {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getLikeConditionValue(columnName, dataType, value);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * get pageQuery sql 
	 * @param query 		query
	 * @param orderBy 		orderBy
	 * @param hasOffset		hasOffset
	 * @param startRow		startRow
	 * @param endRow		endRow
	 * @return LimitString
	 */
	@Override
	public PrepareSQL getLimitString(String query, String orderBy, boolean hasOffset, int startRow, int endRow) {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getLimitString(query, orderBy, hasOffset, startRow, endRow);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table column count sql
	 * @return SQL table column count
	 */
	@Override
	public String getColumnCheckSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getColumnCheckSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table column struct sql
	 * @return sql table column struct
	 */
	@Override
	public String getColumnStructSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getColumnStructSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table index count
	 * @return SQL table index count
	 */
	@Override
	public String getIndexCheckSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getIndexCheckSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table index
	 * @return sql table index
	 */
	@Override
	public String getIndexSearchSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getIndexSearchSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 获取索引相关的SQL
	 * @return sql table index struct
	 */
	@Override
	public String getIndexStructSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getIndexStructSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table exist check sql
	 * @return sql table exist check
	 */
	@Override
	public String getTableExistCheckSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getTableExistCheckSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * get table struct
	 * @return sql table struct
	 */
	@Override
	public String getTableStructSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getTableStructSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	public IDBManager getDBManagerDefaultDSN() throws Throwable {
		// The default data source name is read from CoreSetting on first use only. The manager is
		// kept until close() clears it.
		if (dbManagerDefaultDSN == null) {
			String dsnName = CoreSetting.getInstance().getDSNCollection().getDefaultDSN().getName();
			dbManagerDefaultDSN = MultiDBManager.createDBManager(dsnName);
		}
		return dbManagerDefaultDSN;
	}

	/**
	 * 获取视图存在的SQL
	 * @return SQL view exist
	 */
	@Override
	public String getViewExistCheckSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getViewExistCheckSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * check whether view exist
	 * @param viewKey	view name
	 * @return result
	 * @throws Throwable
	 */
	@Override
	public boolean checkViewExist(String viewKey) throws Throwable {
		IDBManager iManager = getDBManagerDefaultDSN();
		return iManager.checkViewExist(viewKey);
	}

	/**
	 * get view struct
	 * @return SQL view struct
	 */
	@Override
	public String getViewStructSql() {
		try {
			IDBManager iManager = getDBManagerDefaultDSN();
			return iManager.getViewStructSql();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * 纯JDBC方式的预编译查询,指定数据源
	 * @param dsnName 数据源
	 * @param sql sql
	 * @return datatable
	 * @throws Throwable
	 */
	public DataTable execPrepareQuery(String dsnName, String sql, List<Object> arguments) throws Throwable {
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		// begin() is not called, so the connection is XA only if an earlier write already opened
		// the transaction.
		Connection connection = this.getConnectionByDSNName(dsnName);
		try {
			// Arguments are bound 1-based in list order, so [5, "x"] sets parameter 1 to 5 and
			// parameter 2 to "x". The list must not be null.
			ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int size = arguments.size();
			for (int i = 0; i < size; i++) {
				ps.setObject(i+1, arguments.get(i));
			}
			resultSet = ps.executeQuery();
			DataTable result = DocumentDBUtil.populate(this, resultSet);
			return result;
		}
		finally {
			if(ps!=null) {
				ps.close();
			}
			if(resultSet!=null) {
				resultSet.close();
			}
		}
	}
	/** 纯JDBC方式的预编译的查询
	 * @param sql sql
	 * @param arguments 参数
	 * @return dataTable
	 * @throws Throwable
	 */
	public DataTable execPrepareQuery(String dsnName, String sql, Object... arguments) throws Throwable {
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		Connection connection = this.getConnectionByDSNName(dsnName);
		try {
			// Same as the List overload. With no arguments, nothing is bound.
			ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			int size = arguments.length;
			for (int i = 0; i < size; i++) {
				ps.setObject(i+1, arguments[i]);
			}
			resultSet = ps.executeQuery();
			DataTable result = DocumentDBUtil.populate(this, resultSet);
			return result;
		}
		finally {
			if(ps!=null) {
				ps.close();
			}
			if(resultSet!=null) {
				resultSet.close();
			}
		}
	}
	
	/** 纯JDBC方式的预编译的更新
	 * @param sql sql
	 * @param arguments 参数列表
	 * @return int
	 * @throws Throwable
	 */
	public int execPrepareUpdate(String dsnName, String sql, Object... arguments) throws Throwable {
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		// begin() runs before the lookup so that, when it opens a new transaction, the connection
		// comes from the XA map. Nothing is committed here; the work waits for commit().
		this.begin();
		Connection connection = this.getConnectionByDSNName(dsnName);
		try {
			ps = connection.prepareStatement(sql);
			int size = arguments.length;
			for (int i = 0; i < size; i++) {
				ps.setObject(i+1, arguments[i]);
			}
			return ps.executeUpdate();
		}
		finally {
			if(ps!=null) {
				ps.close();
			}
			if(resultSet!=null) {
				resultSet.close();
			}
		}
	}

	@Override
	public int execPrepareUpdate(String sql, Object... arguments) throws Throwable {
		// An ALTER statement is first replayed on the other data sources that have the table, then
		// run through the inherited path after begin().
		this.dealExtensionJDBC(sql);
		this.begin();
		return super.execPrepareUpdate(sql, arguments);
	}

	@Override
	public int execPrepareUpdate(String sql, List<Object> arguments) throws Throwable {
		// This overload and the typed one below only open the transaction. Neither replays ALTER
		// statements on other data sources.
		this.begin();
		return super.execPrepareUpdate(sql, arguments);
	}

	@Override
	public int execPrepareUpdate(String sql, List<Integer> types, List<Object> arguments) throws Throwable {
		this.begin();
		return super.execPrepareUpdate(sql, types, arguments);
	}
	
	@Override
	public int execUpdate(String sql) throws Throwable {
		// The remaining write and lock entry points follow the same pattern: open the transaction,
		// then defer to the inherited implementation.
		this.begin();
		return super.execUpdate(sql);
	}

	@Override
	public int executeUpdate(PsPara para, QueryArguments args) throws Throwable {
		this.begin();
		return super.executeUpdate(para, args);
	}

	@Override
	public void executeUpdate(BatchPsPara bpp) throws Throwable {
		this.begin();
		super.executeUpdate(bpp);
	}

	@Override
	public int[] executeUpdateReturn(BatchPsPara bpp) throws Throwable {
		this.begin();
		return super.executeUpdateReturn(bpp);
	}
	
	@Override
	public void setRowLock(String tableKey, String condition, QueryArguments args) throws Throwable {
		this.begin();
		super.setRowLock(tableKey, condition, args);
	}

	@Override
	public void setRowLockEnsureInSYSLock(String key) throws Throwable {
		this.begin();
		super.setRowLockEnsureInSYSLock(key);
	}

	@Override
	protected void setRowLock(String sql, QueryArguments args) throws Throwable {
		this.begin();
		super.setRowLock(sql, args);
	}
	@Override
	public Statement createUpdateStatement() throws Throwable {
		this.begin();
		return super.createUpdateStatement();
	}

	@Override
	public PreparedStatement preparedUpdateStatement(String sql) throws Throwable {
		this.begin();
		return super.preparedUpdateStatement(sql);
	}

	@Override
	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		// Same select test as prepareStatementJDBC, applied before the inherited statement is
		// prepared.
		if (!StringUtils.startsWithIgnoreCase(sql.trim(), "select")) {
			// 非查询语句需要开启事务
			this.begin();
		}
		return super.prepareStatement(sql);
	}

	
	/** 纯JDBC方式的预编译的更新
	 * @param sql sql
	 * @param arguments 参数列表
	 * @return int
	 * @throws Throwable
	 */
	public int execPrepareUpdate(String dsnName, String sql, List<Object> arguments) throws Throwable {
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		// Same as the varargs overload, with the values bound from the list in order.
		this.begin();
		Connection connection = this.getConnectionByDSNName(dsnName);
		try {
			ps = connection.prepareStatement(sql);
			int size = arguments.size();
			for (int i = 0; i < size; i++) {
				ps.setObject(i+1, arguments.get(i));
			}
			return ps.executeUpdate();
		}
		finally {
			if(ps!=null) {
				ps.close();
			}
			if(resultSet!=null) {
				resultSet.close();
			}
		}
	}
	
	/**
	 * 预编译更新(按指定的数据源进行)
	 * @param dsnName 数据源
	 * @param sql sql
	 * @return PreparedStatement
	 * @throws SQLException
	 */
	protected PreparedStatement prepareStatement(String dsnName, String sql) throws SQLException {
		// The caller owns the returned statement and must close it. The transaction is opened
		// before the connection lookup so a new transaction yields an XA connection.
		if (!StringUtils.startsWithIgnoreCase(sql.trim(), "select")) {
			// 非查询语句需要开启事务
			this.begin();
		}
		Connection connection = this.getConnectionByDSNName(dsnName);
		return connection.prepareStatement(sql);
	}
	
	/**
	 * 批量更新(按指定的数据源进行)
	 * @param dsnName 数据源
	 * @param bpp BatchPsPara
	 * @throws Throwable
	 */
	public void executeUpdate(String dsnName, DataTableBatchPsPara bpp) throws Throwable {
		String sql = bpp.getSql();
		// An empty SQL or an empty argument list returns before any performance action is started.
		if(sql == null || sql.length() == 0 || bpp.getBatchArgumentList().size() == 0) {
			return;
		}
		List<QueryArguments> psArgses = bpp.getBatchArgumentList();
		Object[] actions = {sql, psArgses};
		int action = Performance.startAction(actions);

		PreparedStatement ps = null;
		PreparedStatement fullInsertPS = null;
		QueryArguments args = null;
		int psArgsCount = psArgses.size();
		try {				
			int valuesPos;
			// The multi-row path needs more than one row, no cache DB in use, SQL starting with
			// exactly "insert into " and containing " VALUES " in upper case. For "insert into T
			// (A,B) VALUES (?,?)" the repeated value group is "(?,?)".
			if((psArgsCount > 1) && ((this.cacheDBRequest == null) || (!this.cacheDBRequest.isUseCacheDB())) && (sql.startsWith("insert into ")) && ((valuesPos = sql.indexOf(" VALUES ")) > 0)) { // 多值Insert时,把多条Insert的值拼接起来语句执行
				String afterValues = sql.substring(valuesPos + " VALUES ".length());
				int step = 0;	

				// The column count comes from the first row and is used for every row.
				int argCount = psArgses.get(0).size();
				// The 100-row statement runs only while more rows remain after the chunk. With 250
				// rows, rows 0-99 and 100-199 go through it and rows 200-249 are left. With
				// exactly 200 rows, only the first chunk runs here and the last 100 go to the
				// remainder step.
				while((step + 1) * 100 < psArgsCount) {
					if(fullInsertPS == null) {
						// Built once with 100 value groups and reused for every full chunk.
						// Parameters are numbered across rows, so row i, column j is bound at
						// i*argCount+j+1.
						StringBuilder fullInsertSql = new StringBuilder(sql.length() + (afterValues.length() + 1) * 100);
						fullInsertSql.append(sql);
						for (int i = 1; i < 100; i++) {
							fullInsertSql.append(",").append(afterValues);
						}
						fullInsertPS = prepareStatement(dsnName, fullInsertSql.toString());
					}
						
					int parameterIndex = 0;
					for (int i = 0; i < 100; i++) {
						args = psArgses.get(step * 100 + i);
							
						for (int j = 0; j < argCount; j++) {
							parameterIndex++;
							setParameter(fullInsertPS, parameterIndex, args.get(j), args.getType(j));										
						}
					}
					fullInsertPS.execute();
					step++;
				}
				
				if(step * 100 < psArgsCount) {
					// The SQL already holds one value group, and the loop adds one for each
					// further remaining row. With 250 rows and step 2, it adds 49 groups for 50
					// rows in total.
					StringBuilder insertSql = new StringBuilder(sql.length() + (afterValues.length() + 1) * (psArgsCount - step * 100));
					insertSql.append(sql);
					for (int i = step * 100 + 1; i < psArgsCount; i++) {
						insertSql.append(",").append(afterValues);
					}
					ps = prepareStatement(dsnName, insertSql.toString());
					
					int parameterIndex = 0;
					for (int i = step * 100 ; i < psArgsCount; i++) {
						args = psArgses.get(i);
							
						for (int j = 0; j < argCount; j++) {
							parameterIndex++;
							setParameter(ps, parameterIndex, args.get(j), args.getType(j));										
						}
					}
					ps.execute();
				}
			} else {
				// Otherwise rows go into a JDBC batch that is flushed every 100 rows, and the
				// leftover rows are flushed after the loop.
				ps = prepareStatement(dsnName, sql);
				int mark = 0;
				int index = 0;
				for(Iterator<QueryArguments> it = psArgses.iterator();it.hasNext();) {
					args = it.next();
					int size = args.size();
					for(int parameterIndex=0; parameterIndex < size; parameterIndex++){
						setParameter(ps, parameterIndex+1, args.get(parameterIndex), args.getType(parameterIndex));
					}
					ps.addBatch();
					
					if(++mark == 100) {
						ps.executeBatch();
						mark = 0;
						index += 100;
					}
				}
				//剩下的提交
				if(mark > 0) {
					ps.executeBatch();
				}
			}
		} catch (Throwable e) {
			// The log shows the SQL with the last row whose values were being bound. The original
			// Throwable is rethrown after both statements are closed.
			this.sqlErrorLog(sql, args, e);
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if(fullInsertPS != null) {
				fullInsertPS.close();
			}
		}	
		Performance.endActive(action, actions);
	}
	
	public static String getConnStatusReport() {
		StringBuffer result = new StringBuffer("DB Connection create Trace Info");
		return result.toString();
	}

	@Override
	public String getDBName() throws Throwable {
		// The database name is that of the default data source.
		IDBManager iManager = getDBManagerDefaultDSN();
		return iManager.getDBName();
    }

    /**
     * 在默认数据源以外、存在该表的数据源上执行 alter 语句
     * @param sql 原始sql
     */
    private void dealExtensionJDBC(String sql) {
		// Only a parsed ALTER is replayed, and only for its first table name. The default data
		// source is skipped by identity.
		ParsedSql parsedSql = ParsedSqls.getInstance().getParsedSql(sql);
		if (parsedSql instanceof ParsedAlter){
			ParsedAlter alter = (ParsedAlter) parsedSql;
			String tableName = alter.getTableNames().get(0);
			Iterator<MultiDBDSNItem> iterator = MdbDSNItems.instance.iterator();
			while (iterator.hasNext()){
				MultiDBDSNItem dsnItem = iterator.next();
				if ( MdbDSNItems.instance.getDefaultDSN() == dsnItem){
					continue;
				}
				IDBManager manager = null;
				try {
					// Each manager wraps this manager's cached connection for that source. It runs
					// the SQL only where the table exists, and it commits in either case.
					manager = this.getDBManagerByDsnName(dsnItem.getName());
					if (manager.checkTableExist(tableName)){
						manager.execPrepareUpdate(sql);
					}
					manager.commit();
				} catch (Throwable throwable) {
					// A failure on one data source is printed and the loop continues, so the other
					// sources and the main statement still run.
					throwable.printStackTrace();
				}

			}
		}
		return;
	}
}
