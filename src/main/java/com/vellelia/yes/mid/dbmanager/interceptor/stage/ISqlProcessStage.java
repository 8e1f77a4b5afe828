/*
 * One step of the interceptor chain; a stage passes control on by calling the given interceptor's
 * execute with callByStage true.
 */
package com.vellelia.yes.mid.dbmanager.interceptor.stage;

import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.ISqlExecuteInterceptor;

import java.sql.PreparedStatement;

public interface ISqlProcessStage<T> {
	/**
	 * Default IN-list threshold used by LargeInToSubSelectStage.
	 */
	int DEFAULT_LIMIT_IN_SIZE = 950;
    T execute(PreparedStatement ps, String sql, QueryArguments args,ISqlExecuteInterceptor<T> sqlExecInterceptor) throws Throwable;
}
