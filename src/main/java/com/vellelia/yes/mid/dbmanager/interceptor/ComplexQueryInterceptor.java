/*
 * Interceptor for queries that return a ResultSet: once every stage has had its turn, runExecute
 * runs the possibly rewritten statement through query, which goes to the IDBManager.
 */
package com.vellelia.yes.mid.dbmanager.interceptor;

import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.ISqlProcessStage;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ComplexQueryInterceptor extends AbstractExecuteInterceptor4DBManager<ResultSet> {
	@SafeVarargs
	public ComplexQueryInterceptor(IDBManager dbManager, ISqlProcessStage<ResultSet> ... processStages) {
        super(dbManager, processStages);
	}

    @Override
    protected ResultSet runExecute(PreparedStatement ps, String sql, QueryArguments args) throws Throwable {
        return query(ps, sql, args);
    }
  
	/**
	 * Same as the constructor; stages are passed on in the order given, so the last one runs
	 * first.
	 */
	@SafeVarargs
	public static ComplexQueryInterceptor newInstance(IDBManager  dbManager, ISqlProcessStage<ResultSet> ... processStages) {
		return new ComplexQueryInterceptor(dbManager, processStages);
	}
}
