/*
 * Contract between the interceptor and its stages: execute drives the stage chain, while update,
 * query and prepareStatement let a stage issue its own SQL or prepare a rewritten statement.
 */
package com.vellelia.yes.mid.dbmanager.interceptor;

import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public interface ISqlExecuteInterceptor<T> {
    boolean isIntercepting();

    T execute(PreparedStatement ps, String sql, QueryArguments args, boolean callByStage) throws Throwable;

    int update(String sql, List<Object> args) throws Throwable;
    
    ResultSet query(PreparedStatement ps, String sql, QueryArguments args) throws Throwable;

    PreparedStatement prepareStatement(String sql) throws Throwable;
}
