/*
 * Runs a query through a chain of process stages before the real execution in runExecute. A
 * top-level execute call (callByStage false) loads the stages onto a stack. Each stage receives
 * this interceptor and calls execute back with callByStage true, which pops the next stage, until
 * the stack is empty and runExecute runs. The stack and the intercepting flag are instance fields
 * shared by every call.
 */
package com.vellelia.yes.mid.dbmanager.interceptor;

import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;
import com.vellelia.yes.mid.dbmanager.interceptor.stage.ISqlProcessStage;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract  class AbstractExecuteInterceptor<T> implements ISqlExecuteInterceptor<T> {
    private List<ISqlProcessStage<T>> handlers;
    private Stack<ISqlProcessStage<T>> stackTempStage = new Stack<ISqlProcessStage<T>>();

    private boolean bIntercepting = false;
    
    @SafeVarargs
	public AbstractExecuteInterceptor(ISqlProcessStage<T> ... processStages) {
        handlers = new ArrayList<ISqlProcessStage<T>>();
        for(ISqlProcessStage<T> stage:processStages) {
            handlers.add(stage);
        }
    }

    @Override
    public T execute(PreparedStatement ps, String sql, QueryArguments args, boolean callByStage) throws Throwable {
        if(!callByStage) {
            bIntercepting = true;
            // Pushing in list order means the last stage given runs first: with stages A, B, B is
            // popped and calls back, then A runs, then runExecute.
            prepareProcessStage(); 
        }
        T result = null;
        if (stackTempStage.isEmpty()) {
            result = runExecute(ps, sql, args);
        }
        while (!stackTempStage.isEmpty()) {
            ISqlProcessStage<T> stage = stackTempStage.pop();
            result = stage.execute(ps, sql, args, this);
        }
        if(!callByStage) {
            bIntercepting = false;
        } 
        return result;
    }

    @Override
    public boolean isIntercepting() {
        return this.bIntercepting;
    }

    private void prepareProcessStage() {
        stackTempStage.clear();
        for(ISqlProcessStage<T> stage:handlers) {
            stackTempStage.push(stage);
        }
    }
    protected abstract T runExecute(PreparedStatement ps, String sql, QueryArguments args) throws Throwable;
}
