// Stands in for the host platform: the context a formula is evaluated in.
package com.vellelia.yigo.parser;

public interface IEvalContext {
}
