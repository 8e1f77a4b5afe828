package com.vellelia.yes.mid.connection.dbmanager;

/**
 * Lets the creator of a statement tell it how many ? it has, so it need not parse its SQL.
 */
public interface IPreparedStatementSetParaCount {
	void setParameterCount(int count);
}
