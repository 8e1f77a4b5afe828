/*
 * Supplies the database side of the interceptor by passing update, query and statement preparation
 * straight to the IDBManager given at construction, while subclasses still decide what runExecute
 * does. Stages reach the database through these methods, so the extra statements they issue, such
 * as temp-table inserts, go through the same manager.
 */
package com.vellelia.yes.mid.dbmanager.interceptor;

import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.ISqlProcessStage;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public abstract class AbstractExecuteInterceptor4DBManager<T> extends AbstractExecuteInterceptor<T> {
    protected IDBManager dbManager;
    @SafeVarargs
	public AbstractExecuteInterceptor4DBManager(IDBManager dbManager,ISqlProcessStage<T> ... processStages) {
        super(processStages);
        this.dbManager = dbManager;
    }

    @Override
    public int update(String sql, List<Object> args) throws Throwable {
        return this.dbManager.execPrepareUpdate(sql, args);
    }

    @Override
    public ResultSet query(PreparedStatement ps, String sql, QueryArguments args) throws Throwable {
        return this.dbManager.executeQuery(ps, sql, args);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws Throwable {
        return this.dbManager.preparedQueryStatement(sql);
    }
}
