// Stands in for the host platform: runs formula macros and sub-expressions.
package com.vellelia.yigo.parser;

public interface IExecutor {
}
