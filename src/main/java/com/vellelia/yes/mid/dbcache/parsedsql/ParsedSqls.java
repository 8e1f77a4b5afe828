/*
 * Turns SQL text into ParsedSql objects and keeps them in a single process-wide LRU map of 5000
 * entries keyed by the exact text. ALTER TABLE is recognised by a regular expression before the
 * parser runs. Text the parser rejects becomes a ParsedOther with no statement. SELECT, INSERT,
 * UPDATE and DELETE get their own classes, and any other statement becomes a ParsedOther. The two
 * tree-walk helpers serve the Parsed classes' constructors and shape checks.
 */
package com.vellelia.yes.mid.dbcache.parsedsql;

import com.vellelia.yes.common.LRUCacheNew;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dallatro.jsqlparser.base.ISqlElement;
import net.dallatro.jsqlparser.parser.CCJSqlParserManager;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.update.Update;

/**
 * Process-wide LRU cache of parsed SQL texts; never returns null (anything not understood is a
 * ParsedOther).
 */
public class ParsedSqls {
	private static final ParsedSqls instance = new ParsedSqls();
	/**
	 * Allows any number of schema qualifiers, each optionally quoted with backquotes, double
	 * quotes or brackets; group 1 is the last name and may still contain dots.
	 */
	private static final Pattern ALTER = Pattern.compile("^\\s*alter\\s+table\\s+(?:[`\"\\[]?[\\w$]+[`\"\\]]?\\.)*[`\"\\[]?([\\w.$]+)[`\"\\]]?", Pattern.CASE_INSENSITIVE);

	private final LRUCacheNew<String, ParsedSql> cache = new LRUCacheNew<String, ParsedSql>(5000);

	public static ParsedSqls getInstance() {
		return instance;
	}

	/**
	 * Two threads can miss and parse the same text at once; put hands back the entry already
	 * stored, and that one is put back and returned.
	 */
	public ParsedSql getParsedSql(String sql) {
		ParsedSql result = cache.get(sql);
		if (result == null) {
			result = parse(sql);
			ParsedSql old = cache.put(sql, result);
			// keep the first instance: ParsedSelect is used as a key by identity
			if (old != null) {
				cache.put(sql, old);
				result = old;
			}
		}
		return result;
	}

	private static ParsedSql parse(String sql) {
		Matcher m = ALTER.matcher(sql);
		if (m.find()) {
			String name = m.group(1);
			// Keeps what follows the last dot, so "s.t" inside group 1 gives "t".
			return new ParsedAlter(sql, name.substring(name.lastIndexOf('.') + 1));
		}
		Statement statement;
		try {
			statement = new CCJSqlParserManager().parse(new StringReader(sql));
		} catch (Throwable e) {
			// Any parser failure becomes ParsedOther with a null statement; its parameter list is
			// then empty and it is never cached.
			return new ParsedOther(sql, null);
		}
		if (statement instanceof Select) {
			return new ParsedSelect(sql, (Select) statement);
		} else if (statement instanceof Insert) {
			return new ParsedInsert(sql, (Insert) statement);
		} else if (statement instanceof Update) {
			return new ParsedUpdate(sql, (Update) statement);
		} else if (statement instanceof Delete) {
			return new ParsedDelete(sql, (Delete) statement);
		}
		return new ParsedOther(sql, statement);
	}

	// all tables named anywhere in the element, in textual order
	static List<Table> getTables(ISqlElement element) {
		final List<Table> result = new ArrayList<Table>();
		// The callback always returns true so that every table in the tree is visited.
		element.traversal(e -> {
			if (e instanceof Table) {
				result.add((Table) e);
			}
			return true;
		});
		return result;
	}

	static boolean hasSubSelect(ISqlElement element) {
		final boolean[] found = { false };
		element.traversal(e -> {
			if (e instanceof SubSelect) {
				found[0] = true;
			}
			// Returns false once a subquery has been seen, so the walk can end at the first one.
			return !found[0];
		});
		return found[0];
	}
}
