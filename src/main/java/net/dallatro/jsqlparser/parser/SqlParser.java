/*
 * Turns one SQL text into a statement or expression tree: the constructor tokenizes the whole
 * text, then parseStatement or parseCondition descends through the grammar methods, each reading
 * from the shared cursor p and building nodes bottom-up. Every parse ends with end(), which allows
 * trailing semicolons and then demands the end token. Where a bracket may open either a select or
 * something else, tryParenSelect tries the select and rewinds p on failure, while error() keeps
 * the message from the deepest position reached so the rewind does not hide it.
 * CCJSqlParserManager creates a new instance for each text and wraps runtime failures in
 * JSQLParserException.
 */
package net.dallatro.jsqlparser.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dallatro.jsqlparser.JSQLParserException;
import net.dallatro.jsqlparser.expression.AllComparisonExpression;
import net.dallatro.jsqlparser.expression.AnyComparisonExpression;
import net.dallatro.jsqlparser.expression.BinaryExpression;
import net.dallatro.jsqlparser.expression.CaseExpression;
import net.dallatro.jsqlparser.expression.DateValue;
import net.dallatro.jsqlparser.expression.DoubleValue;
import net.dallatro.jsqlparser.expression.Expression;
import net.dallatro.jsqlparser.expression.Function;
import net.dallatro.jsqlparser.expression.InverseExpression;
import net.dallatro.jsqlparser.expression.JdbcParameter;
import net.dallatro.jsqlparser.expression.LongValue;
import net.dallatro.jsqlparser.expression.NullValue;
import net.dallatro.jsqlparser.expression.Parenthesis;
import net.dallatro.jsqlparser.expression.StringValue;
import net.dallatro.jsqlparser.expression.TimeValue;
import net.dallatro.jsqlparser.expression.TimestampValue;
import net.dallatro.jsqlparser.expression.WhenClause;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Addition;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.dallatro.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Concat;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Division;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Modulo;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.dallatro.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.dallatro.jsqlparser.expression.operators.conditional.AndExpression;
import net.dallatro.jsqlparser.expression.operators.conditional.OrExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Between;
import net.dallatro.jsqlparser.expression.operators.relational.EqualsTo;
import net.dallatro.jsqlparser.expression.operators.relational.ExistsExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThan;
import net.dallatro.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.InExpression;
import net.dallatro.jsqlparser.expression.operators.relational.IsNullExpression;
import net.dallatro.jsqlparser.expression.operators.relational.ItemsList;
import net.dallatro.jsqlparser.expression.operators.relational.LikeExpression;
import net.dallatro.jsqlparser.expression.operators.relational.Matches;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThan;
import net.dallatro.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.dallatro.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.dallatro.jsqlparser.expression.operators.relational.MultiInExpression;
import net.dallatro.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.dallatro.jsqlparser.schema.Column;
import net.dallatro.jsqlparser.schema.Table;
import net.dallatro.jsqlparser.statement.Statement;
import net.dallatro.jsqlparser.statement.delete.Delete;
import net.dallatro.jsqlparser.statement.insert.Insert;
import net.dallatro.jsqlparser.statement.select.AllColumns;
import net.dallatro.jsqlparser.statement.select.AllTableColumns;
import net.dallatro.jsqlparser.statement.select.Distinct;
import net.dallatro.jsqlparser.statement.select.FromItem;
import net.dallatro.jsqlparser.statement.select.Join;
import net.dallatro.jsqlparser.statement.select.Limit;
import net.dallatro.jsqlparser.statement.select.OrderByElement;
import net.dallatro.jsqlparser.statement.select.PlainSelect;
import net.dallatro.jsqlparser.statement.select.Select;
import net.dallatro.jsqlparser.statement.select.SelectBody;
import net.dallatro.jsqlparser.statement.select.SelectExpressionItem;
import net.dallatro.jsqlparser.statement.select.SubJoin;
import net.dallatro.jsqlparser.statement.select.SubSelect;
import net.dallatro.jsqlparser.statement.select.Top;
import net.dallatro.jsqlparser.statement.select.Union;
import net.dallatro.jsqlparser.statement.update.Update;

/**
 * Recursive-descent parser over the tokens of one SQL text. Precedence, lowest first: OR, AND,
 * NOT, comparison (IN, BETWEEN, LIKE, IS), |, &, + - ||, * / %, ^, unary. One instance per text.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
final class SqlParser {

	/** Words that end an expression or a from item, so they are never read as alias or column. */
	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER",
			"LIMIT", "OFFSET", "FETCH", "UNION", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "FULL", "NATURAL", "CROSS", "ON", "USING",
			"AS", "AND", "OR", "NOT", "IN", "IS", "LIKE", "BETWEEN", "INTO", "VALUES", "SET", "FOR", "WHEN", "THEN", "ELSE", "END",
			"ESCAPE", "EXISTS", "CASE", "NULL", "DISTINCT", "ALL", "ANY", "SOME", "WITH", "INSERT", "UPDATE", "DELETE"));
	/** Reserved words that may still name a function: left(...), right(...), insert(...). */
	private static final Set<String> FUNCTION_WORDS = new HashSet<>(Arrays.asList("LEFT", "RIGHT", "INSERT", "REPLACE"));

	// Tokens of the whole text; peek(k) falls back to the last one for any look-ahead past the
	// end, and end() expects that one to be the EOF token.
	private final List<Token> tokens;
	// Index of the next unread token; advanced by the parse methods and moved back only by
	// tryParenSelect and by parseEscape's error path.
	private int p = 0;
	// Error made at furthestPos, the largest cursor position at which error() has run; handed out
	// again for any later error at a smaller position.
	private JSQLParserException furthest;
	private int furthestPos = -1;

	// Tokenizing happens here, so a lexing failure surfaces from the constructor before any parse
	// method runs.
	SqlParser(String sql) throws JSQLParserException {
		this.tokens = Lexer.tokenize(sql);
	}

	// ---- tokens

	private Token peek() {
		return tokens.get(p);
	}

	private Token peek(int k) {
		// Clamped look-ahead: with the cursor on the last token, peek(3) returns that token again
		// instead of running past the list.
		return tokens.get(Math.min(p + k, tokens.size() - 1));
	}

	private boolean at(String s) {
		return peek().is(s);
	}

	private boolean at(int k, String s) {
		return peek(k).is(s);
	}

	// Consumes the token only when it matches, so optional keywords cost nothing when absent.
	private boolean accept(String s) {
		if (at(s)) {
			p++;
			return true;
		}
		return false;
	}

	// Returns the consumed token; a mismatch leaves p where it was and reports what was expected.
	private Token expect(String s) throws JSQLParserException {
		if (!at(s)) {
			throw error("\"" + s + "\"");
		}
		return tokens.get(p++);
	}

	/** The error at the furthest token reached, so a failed bracketed select that is retried reports its own spot. */
	private JSQLParserException error(String expected) {
		// After a bracketed select fails at token 9 and is rewound to token 4, a new failure at
		// token 6 returns the token-9 error, which points at the real mistake inside the select; a
		// failure at the same or a later position replaces it.
		if (p < furthestPos) {
			return furthest;
		}
		Token t = peek();
		furthestPos = p;
		return furthest = new JSQLParserException("Encountered \"" + t.describe() + "\" at line " + t.line + ", column " + t.column
				+ (expected == null ? "." : ". Was expecting " + expected + "."));
	}

	private static boolean isReserved(Token t) {
		// Only bare words can be reserved; a quoted name such as `from` is always usable as a
		// name.
		return t.kind == Token.IDENT && RESERVED.contains(t.text.toUpperCase());
	}

	private boolean atName() {
		Token t = peek();
		// Names are quoted names or bare words outside RESERVED; this keeps FROM, WHERE and the
		// join words from being taken as aliases or columns.
		return t.kind == Token.QUOTED || (t.kind == Token.IDENT && !isReserved(t));
	}

	/** At "(" that opens a select, possibly behind more "(". */
	private boolean atSelectInParens() {
		// Skips any run of "(" from the cursor: "((SELECT" is true, while "(a" and a bare SELECT
		// are false, since k must move past p.
		int k = p;
		while (tokens.get(k).is("(")) {
			k++;
		}
		return k > p && tokens.get(k).is("SELECT");
	}

	private void end() throws JSQLParserException {
		// Any number of trailing semicolons is allowed, but nothing else may follow the statement.
		while (accept(";")) {
		}
		if (peek().kind != Token.EOF) {
			throw error("<EOF>");
		}
	}

	// ---- statements

	Statement parseStatement() throws JSQLParserException {
		Statement statement;
		// A leading "(" always means a bracketed select here; the other statements start with
		// their keyword.
		if (at("SELECT") || at("(")) {
			Select select = new Select();
			select.setSelectBody(parseSelectBody());
			// a row lock (SELECT ... FOR UPDATE) is kept on the statement
			if (accept("FOR")) {
				// FOR XML is consumed inside parsePlainSelect, so any FOR still here must be FOR
				// UPDATE.
				expect("UPDATE");
				select.setForUpdate(true);
			}
			statement = select;
		} else if (at("INSERT")) {
			statement = parseInsert();
		} else if (at("UPDATE")) {
			statement = parseUpdate();
		} else if (at("DELETE")) {
			statement = parseDelete();
		} else {
			throw error("SELECT, INSERT, UPDATE or DELETE");
		}
		end();
		return statement;
	}

	// Reads a bare condition with the same grammar as a WHERE clause and requires the text to end
	// after it.
	Expression parseCondition() throws JSQLParserException {
		Expression e = parseExpression();
		end();
		return e;
	}

	private Insert parseInsert() throws JSQLParserException {
		expect("INSERT");
		// INTO is optional.
		accept("INTO");
		Insert insert = new Insert();
		insert.setTable(parseTable());
		// A bracket after the table is a column list unless it opens a select, so INSERT INTO t
		// (SELECT ...) goes to the select branch below.
		if (at("(") && !atSelectInParens()) {
			p++;
			List columns = new ArrayList();
			do {
				columns.add(parseColumn());
			} while (accept(","));
			expect(")");
			insert.setColumns(columns);
		}
		// VALUE is taken as a synonym of VALUES.
		if (accept("VALUES") || accept("VALUE")) {
			List<ExpressionList> rows = new ArrayList<>();
			do {
				expect("(");
				rows.add(new ExpressionList(parseExpressions()));
				expect(")");
			} while (accept(","));
			// One row stays a plain ExpressionList; two or more, as in VALUES (1, 'a'), (2, 'b'),
			// become a MultiExpressionList holding the rows in order.
			if (rows.size() == 1) {
				insert.setItemsList(rows.get(0));
			} else {
				MultiExpressionList multi = new MultiExpressionList();
				multi.setExprList(rows);
				insert.setItemsList(multi);
			}
		} else if (at("SELECT") || at("(")) {
			SubSelect subSelect = new SubSelect();
			subSelect.setSelectBody(parseSelectBody());
			insert.setItemsList(subSelect);
		} else {
			throw error("VALUES or SELECT");
		}
		return insert;
	}

	private Update parseUpdate() throws JSQLParserException {
		expect("UPDATE");
		Update update = new Update();
		Table table = parseTable();
		// The alias is optional: parseAlias returns null when the next word is SET, which is
		// reserved.
		table.setAlias(parseAlias());
		update.setTable(table);
		expect("SET");
		// Columns and expressions are parallel lists, so SET a = 1, b = ? gives [a, b] and [1, ?],
		// matched by index.
		List columns = new ArrayList();
		List expressions = new ArrayList();
		do {
			columns.add(parseColumn());
			expect("=");
			expressions.add(parseExpression());
		} while (accept(","));
		update.setColumns(columns);
		update.setExpressions(expressions);
		if (accept("WHERE")) {
			update.setWhere(parseExpression());
		}
		return update;
	}

	private Delete parseDelete() throws JSQLParserException {
		expect("DELETE");
		// FROM is optional.
		accept("FROM");
		Delete delete = new Delete();
		Table table = parseTable();
		// The alias is optional: WHERE is reserved, so it is never read as one.
		table.setAlias(parseAlias());
		delete.setTable(table);
		if (accept("WHERE")) {
			delete.setWhere(parseExpression());
		}
		return delete;
	}

	// ---- select

	/** A plain select or a UNION chain; ORDER BY / LIMIT after an unbracketed last branch belong to the union. */
	private SelectBody parseSelectBody() throws JSQLParserException {
		// Overwritten by each parseBranch call, so after the loop it tells whether the last branch
		// was bracketed.
		boolean[] wrapped = new boolean[1];
		SelectBody first = parseBranch(wrapped);
		if (!at("UNION")) {
			return first;
		}
		List branches = new ArrayList();
		// Null until the first UNION kind is known; a bracketed first union may fill it through
		// addBranch.
		Boolean[] all = new Boolean[1];
		addBranch(branches, first, all);
		while (accept("UNION")) {
			// UNION DISTINCT counts as plain UNION.
			boolean isAll = accept("ALL");
			if (!isAll) {
				accept("DISTINCT");
			}
			// SELECT 1 UNION SELECT 2 UNION ALL SELECT 3 is rejected at the second UNION, because
			// one Union node carries a single all flag.
			if (all[0] != null && all[0] != isAll) {
				throw error("the same UNION kind throughout (UNION and UNION ALL are not mixed)");
			}
			all[0] = isAll;
			addBranch(branches, parseBranch(wrapped), all);
		}
		Union union = new Union();
		union.setPlainSelects(branches);
		// all[0] is set by now, since at least one UNION was consumed.
		union.setAll(all[0]);
		// In SELECT a FROM t UNION SELECT b FROM u ORDER BY 1 LIMIT 5 the last plain select has
		// already read ORDER BY and LIMIT; they are moved to the union and cleared from that
		// branch. The cast holds because an unbracketed branch is always a PlainSelect.
		if (!wrapped[0]) {
			PlainSelect last = (PlainSelect) branches.get(branches.size() - 1);
			union.setOrderByElements(last.getOrderByElements());
			union.setLimit(last.getLimit());
			last.setOrderByElements(null);
			last.setLimit(null);
		} else {
			// When the last branch was bracketed, as in (SELECT ...) ORDER BY 1 LIMIT 5, the
			// trailing clauses are still unread and belong to the union.
			if (at("ORDER") && at(1, "BY")) {
				union.setOrderByElements(parseOrderBy());
			}
			if (at("LIMIT")) {
				union.setLimit(parseLimit());
			}
		}
		return union;
	}

	private SelectBody parseBranch(boolean[] wrapped) throws JSQLParserException {
		// A bracket holds a full select body, which may itself be a union; the flag records the
		// bracket for parseSelectBody.
		if (accept("(")) {
			SelectBody body = parseSelectBody();
			expect(")");
			wrapped[0] = true;
			return body;
		}
		wrapped[0] = false;
		return parsePlainSelect();
	}

	private void addBranch(List branches, SelectBody body, Boolean[] all) throws JSQLParserException {
		// Plain selects are added as they are.
		if (body instanceof PlainSelect) {
			branches.add(body);
			return;
		}
		// A bracketed union inside a union is flattened when that keeps its meaning.
		Union inner = (Union) body;
		// A bracketed inner union is merged into the outer list only when it has no ORDER BY or
		// LIMIT of its own and the same ALL kind: (A UNION B) UNION C becomes one union of A, B
		// and C.
		if (inner.getOrderByElements() != null || inner.getLimit() != null || (all[0] != null && all[0] != inner.isAll())) {
			throw error("a plain select (nested UNION is not supported)");
		}
		// For a bracketed first branch this sets the kind that the following UNION keywords must
		// match.
		all[0] = inner.isAll();
		branches.addAll(inner.getPlainSelects());
	}

	private PlainSelect parsePlainSelect() throws JSQLParserException {
		expect("SELECT");
		PlainSelect select = new PlainSelect();
		// DISTINCT sets a Distinct node; ALL is the default and leaves nothing behind.
		if (accept("DISTINCT")) {
			select.setDistinct(new Distinct());
		} else {
			accept("ALL");
		}
		// TOP is read as a row limit only when a number, ? or "(" follows, so a column named top
		// is still a select item.
		if (at("TOP") && (peek(1).kind == Token.INTEGER || peek(1).kind == Token.PARAM || at(1, "("))) {
			select.setTop(parseTop());
		}
		List items = new ArrayList();
		do {
			items.add(parseSelectItem());
		} while (accept(","));
		select.setSelectItems(items);
		if (accept("FROM")) {
			select.setFromItem(parseFromItem());
			// Comma and JOIN items after the first table; joins are stored only when there is at
			// least one.
			List joins = parseJoins();
			if (!joins.isEmpty()) {
				select.setJoins(joins);
			}
		}
		if (accept("WHERE")) {
			select.setWhere(parseExpression());
		}
		// GROUP must be followed by BY and then a comma-separated list of expressions.
		if (at("GROUP")) {
			p++;
			expect("BY");
			select.setGroupByColumnReferences(parseExpressions());
		}
		if (accept("HAVING")) {
			select.setHaving(parseExpression());
		}
		// ORDER is checked together with BY before anything is consumed, since at() does not move
		// the cursor.
		if (at("ORDER") && at(1, "BY")) {
			select.setOrderByElements(parseOrderBy());
		}
		if (at("LIMIT")) {
			select.setLimit(parseLimit());
		}
		// FOR XML PATH('x') is read here and FOR UPDATE is left for parseStatement; the path
		// string is stored with its quotes restored by quote().
		if (at("FOR") && at(1, "XML")) {
			p += 2;
			expect("PATH");
			expect("(");
			select.setForXmlPath(quote(expectString()));
			expect(")");
		}
		return select;
	}

	private Top parseTop() throws JSQLParserException {
		expect("TOP");
		// Both TOP 10 and TOP (10) are accepted; an opening bracket must close right after the
		// count.
		boolean paren = accept("(");
		Top top = new Top();
		Token t = peek();
		// A ? count is kept as a JdbcParameter placeholder with its flag set.
		if (t.kind == Token.PARAM) {
			p++;
			top.setRowCountJdbcParameter(true);
			top.setRowCountJdbcParameterValue(new JdbcParameter());
		} else if (t.kind == Token.INTEGER) {
			p++;
			top.setRowCount(parseLong(t));
		} else {
			throw error("a number or ?");
		}
		if (paren) {
			expect(")");
		}
		// PERCENT may follow the count in either form.
		if (accept("PERCENT")) {
			top.setPercentage(true);
		}
		return top;
	}

	private Object parseSelectItem() throws JSQLParserException {
		// A bare * selects all columns.
		if (accept("*")) {
			return new AllColumns();
		}
		// t.* or s.t.*
		if (atName() && at(1, ".")) {
			// For t.* the table name loses any quotes through table(), and the cursor moves over
			// name, dot and star.
			if (at(2, "*")) {
				Table table = table(null, peek().text);
				p += 3;
				return new AllTableColumns(table);
			}
			if (peek(2).kind == Token.QUOTED || peek(2).kind == Token.IDENT) {
				// s.t.* spans five tokens; the schema part is passed as written.
				if (at(3, ".") && at(4, "*")) {
					Table table = table(peek().text, peek(2).text);
					p += 5;
					return new AllTableColumns(table);
				}
			}
		}
		// Anything else is an expression with an optional alias, e.g. price * 2 AS total.
		SelectExpressionItem item = new SelectExpressionItem(parseExpression());
		item.setAlias(parseAlias());
		return item;
	}

	private String parseAlias() throws JSQLParserException {
		// After AS any bare word, reserved or not, or a quoted name is accepted; a string alias
		// such as AS 'x' is stored with its quotes restored.
		if (accept("AS")) {
			Token t = peek();
			if (t.kind == Token.IDENT || t.kind == Token.QUOTED) {
				p++;
				return t.text;
			}
			if (t.kind == Token.STRING) {
				p++;
				return quote(t.text);
			}
			throw error("an alias");
		}
		// Without AS only a non-reserved name counts, so in SELECT a FROM t the word FROM is not
		// taken as an alias of a.
		if (atName()) {
			return tokens.get(p++).text;
		}
		return null;
	}

	private FromItem parseFromItem() throws JSQLParserException {
		FromItem item;
		if (at("(")) {
			// A bracket is either a sub-select or a bracketed join; the sub-select is tried first
			// and the cursor is rewound when it fails.
			item = tryParenSelect();
			if (item == null) {
				p++;
				item = parseFromItem();
				// Each join inside the bracket wraps the item built so far, so (t1 JOIN t2 ON x
				// JOIN t3 ON y) gives SubJoin(SubJoin(t1, join t2), join t3).
				for (Object o : parseJoins()) {
					SubJoin subJoin = new SubJoin();
					subJoin.setLeft(item);
					subJoin.setJoin((Join) o);
					item = subJoin;
				}
				expect(")");
			}
		} else {
			item = parseTable();
		}
		// The alias applies to a table, sub-select or sub-join alike and is set only when present.
		String alias = parseAlias();
		if (alias != null) {
			item.setAlias(alias);
		}
		return item;
	}

	private Table parseTable() throws JSQLParserException {
		List<String> parts = parseNameParts();
		int n = parts.size();
		// All but the last part form the schema: a.b.c gives schema "a.b" and table "c"; a single
		// part gives no schema.
		return table(n == 1 ? null : String.join(".", parts.subList(0, n - 1)), parts.get(n - 1));
	}

	/** A table whose name is kept without its quotes (the routing compares it with metadata names); printed with them. */
	private static Table table(String schemaName, String name) {
		char c = name.charAt(0);
		// Quotes are removed only when the name is longer than two characters: `order` becomes
		// order, with "`" kept as start and end escape.
		if ((c == '`' || c == '"' || c == '[') && name.length() > 2) {
			Table table = new Table(schemaName, name.substring(1, name.length() - 1));
			// The removed quote characters are kept so the table prints with them.
			table.setKeyWordEscape(name.substring(0, 1), name.substring(name.length() - 1));
			return table;
		}
		return new Table(schemaName, name);
	}

	private List<String> parseNameParts() throws JSQLParserException {
		List<String> parts = new ArrayList<>();
		if (!atName()) {
			throw error("a name");
		}
		parts.add(tokens.get(p++).text);
		// A dot extends the name only when a bare or quoted word follows it; reserved words are
		// accepted after the dot, so t.order is one name.
		while (at(".") && (peek(1).kind == Token.IDENT || peek(1).kind == Token.QUOTED)) {
			parts.add(tokens.get(p + 1).text);
			p += 2;
		}
		return parts;
	}

	private List parseJoins() throws JSQLParserException {
		List joins = new ArrayList();
		while (true) {
			Join join = new Join();
			// A comma starts a simple join to the next from item, with no ON.
			if (accept(",")) {
				join.setSimple(true);
				join.setRightItem(parseFromItem());
				joins.add(join);
				continue;
			}
			// Any other token ends the join list; the joins gathered so far, possibly none, are
			// returned.
			if (!(at("JOIN") || at("INNER") || at("LEFT") || at("RIGHT") || at("FULL") || at("NATURAL") || at("CROSS"))) {
				return joins;
			}
			boolean cross = false;
			// Prefixes are read in a fixed order: NATURAL, then one of LEFT, RIGHT, FULL or CROSS,
			// then OUTER or INNER, and JOIN is required last, as in NATURAL LEFT OUTER JOIN.
			if (accept("NATURAL")) {
				join.setNatural(true);
			}
			if (accept("LEFT")) {
				join.setLeft(true);
			} else if (accept("RIGHT")) {
				join.setRight(true);
			} else if (accept("FULL")) {
				join.setFull(true);
			} else if (accept("CROSS")) {
				cross = true;
			}
			if (accept("OUTER")) {
				join.setOuter(true);
			} else if (accept("INNER")) {
				join.setInner(true);
			}
			expect("JOIN");
			join.setRightItem(parseFromItem());
			// ON takes a condition and USING a bracketed column list; a CROSS JOIN with neither is
			// stored as a simple join.
			if (accept("ON")) {
				join.setOnExpression(parseExpression());
			} else if (accept("USING")) {
				expect("(");
				List columns = new ArrayList();
				do {
					columns.add(parseColumn());
				} while (accept(","));
				expect(")");
				join.setUsingColumns(columns);
			} else if (cross) {
				// CROSS JOIN without ON is a comma join.
				join.setSimple(true);
			}
			joins.add(join);
		}
	}

	private List parseOrderBy() throws JSQLParserException {
		expect("ORDER");
		expect("BY");
		List list = new ArrayList();
		do {
			OrderByElement element = new OrderByElement();
			element.setExpression(parseExpression());
			// DESC sets descending order; ASC or nothing keeps the default.
			if (accept("DESC")) {
				element.setAsc(false);
			} else {
				accept("ASC");
			}
			// NULLS must be followed by FIRST or LAST.
			if (accept("NULLS")) {
				if (accept("FIRST")) {
					element.setNullOrdering(OrderByElement.NullOrdering.NULLS_FIRST);
				} else {
					expect("LAST");
					element.setNullOrdering(OrderByElement.NullOrdering.NULLS_LAST);
				}
			}
			list.add(element);
		} while (accept(","));
		return list;
	}

	/** LIMIT n | LIMIT m, n | LIMIT n OFFSET m; each value may be "?". */
	private Limit parseLimit() throws JSQLParserException {
		expect("LIMIT");
		Limit limit = new Limit();
		Object first = parseLimitValue();
		// LIMIT 10, 20 reads as offset 10 followed by row count 20.
		if (accept(",")) {
			setOffset(limit, first);
			setRowCount(limit, parseLimitValue());
		} else if (accept("OFFSET")) {
			setRowCount(limit, first);
			setOffset(limit, parseLimitValue());
			limit.setOffsetKey(true);
		} else {
			setRowCount(limit, first);
		}
		return limit;
	}

	private Object parseLimitValue() throws JSQLParserException {
		Token t = peek();
		// Returns a JdbcParameter for ? or a boxed Long; setOffset and setRowCount tell the two
		// apart by type.
		if (t.kind == Token.PARAM) {
			p++;
			return new JdbcParameter();
		}
		if (t.kind == Token.INTEGER) {
			p++;
			return parseLong(t);
		}
		throw error("a number or ?");
	}

	private static void setOffset(Limit limit, Object value) {
		if (value instanceof JdbcParameter) {
			limit.setOffsetJdbcParameter(true);
			limit.setOffsetJdbcParameterValue((JdbcParameter) value);
		} else {
			limit.setOffset((Long) value);
		}
	}

	private static void setRowCount(Limit limit, Object value) {
		if (value instanceof JdbcParameter) {
			limit.setRowCountJdbcParameter(true);
			limit.setRowCountJdbcParameterValue((JdbcParameter) value);
		} else {
			limit.setRowCount((Long) value);
		}
	}

	private long parseLong(Token t) throws JSQLParserException {
		try {
			// A number beyond the long range, such as 9223372036854775808, becomes a parse error
			// instead of a NumberFormatException.
			return Long.parseLong(t.text);
		} catch (NumberFormatException e) {
			throw error("a smaller number");
		}
	}

	/** A bracketed select body at "(", or null (position unchanged) when the bracket holds something else. */
	private SubSelect tryParenSelect() {
		// Only tried when the brackets lead to SELECT.
		if (!atSelectInParens()) {
			return null;
		}
		int start = p;
		try {
			return parseSubSelect();
		} catch (JSQLParserException e) {
			// For ((SELECT 1) + 1) the attempt reads (SELECT 1) as the body but finds + where ) is
			// expected, so p returns to the first bracket and parsePrimary reads it as a bracketed
			// expression holding the sub-select plus 1.
			p = start;
			return null;
		}
	}

	private SubSelect parseSubSelect() throws JSQLParserException {
		expect("(");
		SubSelect subSelect = new SubSelect();
		subSelect.setSelectBody(parseSelectBody());
		expect(")");
		return subSelect;
	}

	// ---- expressions

	private List parseExpressions() throws JSQLParserException {
		List list = new ArrayList();
		do {
			// A comma-separated list of at least one expression.
			list.add(parseExpression());
		} while (accept(","));
		return list;
	}

	Expression parseExpression() throws JSQLParserException {
		Expression left = parseAnd();
		// OR groups left: a OR b OR c gives Or(Or(a, b), c).
		while (accept("OR")) {
			left = new OrExpression(left, parseAnd());
		}
		return left;
	}

	private Expression parseAnd() throws JSQLParserException {
		Expression left = parseNot();
		// AND binds tighter than OR: a OR b AND c gives Or(a, And(b, c)).
		while (accept("AND")) {
			left = new AndExpression(left, parseNot());
		}
		return left;
	}

	private Expression parseNot() throws JSQLParserException {
		if (accept("NOT")) {
			// NOT NOT x recurses, so negate is applied to the innermost result first.
			return negate(parseNot());
		}
		return parseComparison();
	}

	/** Puts a leading NOT on the node's own flag where it has one, else on a bracket around it. */
	private static Expression negate(Expression e) {
		// NOT a = 1 sets the EqualsTo's own flag; NOT NOT a = 1 finds the flag already set and
		// wraps the node in a negated Parenthesis; NOT a on a bare column also gets a negated
		// Parenthesis.
		if (e instanceof BinaryExpression && !((BinaryExpression) e).isNot()) {
			((BinaryExpression) e).setNot(true);
		} else if (e instanceof Parenthesis && !((Parenthesis) e).isNot()) {
			((Parenthesis) e).setNot(true);
		} else if (e instanceof InExpression && !((InExpression) e).isNot()) {
			((InExpression) e).setNot(true);
		} else if (e instanceof Between && !((Between) e).isNot()) {
			((Between) e).setNot(true);
		} else if (e instanceof IsNullExpression && !((IsNullExpression) e).isNot()) {
			((IsNullExpression) e).setNot(true);
		} else if (e instanceof ExistsExpression && !((ExistsExpression) e).isNot()) {
			((ExistsExpression) e).setNot(true);
		} else if (e instanceof MultiInExpression && !((MultiInExpression) e).isNot()) {
			((MultiInExpression) e).setNot(true);
		} else {
			// Nodes without their own flag, or with it already set, are wrapped in a bracket that
			// carries the NOT.
			Parenthesis parenthesis = new Parenthesis(e);
			parenthesis.setNot(true);
			return parenthesis;
		}
		return e;
	}

	private Expression parseComparison() throws JSQLParserException {
		// (a, b) [NOT] IN is recognised by scanning ahead before any bracket is consumed.
		if (at("(") && atRowIn()) {
			return parseMultiIn();
		}
		Expression left = parseBitOr();
		while (true) {
			// A fresh node when the token is a comparison symbol, null otherwise.
			BinaryExpression comparison = comparison(peek());
			if (comparison != null) {
				p++;
				Expression right;
				// = ANY (...), = SOME (...) and = ALL (...) require a sub-select; ANY and SOME
				// both give AnyComparisonExpression.
				if ((at("ANY") || at("SOME")) && at(1, "(")) {
					p++;
					right = new AnyComparisonExpression(parseSubSelect());
				} else if (at("ALL") && at(1, "(")) {
					p++;
					right = new AllComparisonExpression(parseSubSelect());
				} else {
					right = parseBitOr();
				}
				comparison.setLeftExpression(left);
				comparison.setRightExpression(right);
				left = comparison;
				// Comparisons chain left to right: a = b = c gives EqualsTo(EqualsTo(a, b), c).
				continue;
			}
			boolean not = false;
			// NOT is consumed here only before IN, BETWEEN or LIKE; any other NOT is left for the
			// caller.
			if (at("NOT") && (at(1, "IN") || at(1, "BETWEEN") || at(1, "LIKE"))) {
				p++;
				not = true;
			}
			if (accept("IN")) {
				InExpression in = new InExpression(left, parseInList());
				in.setNot(not);
				left = in;
			} else if (accept("BETWEEN")) {
				Between between = new Between();
				between.setLeftExpression(left);
				// The bounds are read at the bitwise-or level, so the AND between them is not a
				// logical AND: a BETWEEN 1 AND 2 AND b = 3 gives And(Between(a, 1, 2), b = 3).
				between.setBetweenExpressionStart(parseBitOr());
				expect("AND");
				between.setBetweenExpressionEnd(parseBitOr());
				between.setNot(not);
				left = between;
			} else if (accept("LIKE")) {
				LikeExpression like = new LikeExpression(left, parseBitOr());
				like.setNot(not);
				if (accept("ESCAPE")) {
					// ESCAPE must be followed by a string literal, whose text is stored.
					like.setEscape(expectString());
				}
				left = like;
			} else if (accept("IS")) {
				IsNullExpression isNull = new IsNullExpression();
				isNull.setLeftExpression(left);
				// IS NOT NULL sets the flag; only NULL may follow IS or IS NOT.
				isNull.setNot(accept("NOT"));
				expect("NULL");
				left = isNull;
			} else {
				// Any other token ends the comparison and returns what has been built.
				return left;
			}
		}
	}

	private static BinaryExpression comparison(Token t) {
		// Only symbol tokens can be comparison operators; the node is new on each call and
		// parseComparison fills in its operands.
		if (t.kind != Token.SYMBOL) {
			return null;
		}
		switch (t.text) {
		case "=":
			return new EqualsTo();
		case "<>":
		// != and ^= become the same NotEqualsTo as <>, so the spelling written is not kept.
		case "!=":
		case "^=":
			return new NotEqualsTo();
		case ">":
			return new GreaterThan();
		case ">=":
			return new GreaterThanEquals();
		case "<":
			return new MinorThan();
		case "<=":
			return new MinorThanEquals();
		case "@@":
			return new Matches();
		default:
			return null;
		}
	}

	private ItemsList parseInList() throws JSQLParserException {
		// IN (SELECT ...) yields the sub-select and any other bracket an ExpressionList; IN
		// without a bracket fails at expect.
		SubSelect subSelect = tryParenSelect();
		if (subSelect != null) {
			return subSelect;
		}
		expect("(");
		ExpressionList list = new ExpressionList(parseExpressions());
		expect(")");
		return list;
	}

	/** At "(a, b) [NOT] IN": a bracket with a comma at its own level, followed by IN. */
	private boolean atRowIn() {
		// Scans from the opening bracket to its match, tracking depth, and only a comma at depth 1
		// counts: (a, b) IN ... is true, (a + b) IN ... is false for lack of a comma, and (f(x,
		// y)) IN ... is false because its comma is at depth 2.
		int depth = 0;
		boolean comma = false;
		for (int k = p; k < tokens.size(); k++) {
			Token t = tokens.get(k);
			// Reaching the end token before the matching bracket means this is not the row form.
			if (t.kind == Token.EOF) {
				return false;
			}
			if (t.is("(")) {
				depth++;
			} else if (t.is(")")) {
				if (--depth == 0) {
					// Look-ahead after the match is clamped to the last token, like peek(k).
					Token next = tokens.get(Math.min(k + 1, tokens.size() - 1));
					Token next2 = tokens.get(Math.min(k + 2, tokens.size() - 1));
					return comma && (next.is("IN") || (next.is("NOT") && next2.is("IN")));
				}
			} else if (t.is(",") && depth == 1) {
				comma = true;
			}
		}
		return false;
	}

	private MultiInExpression parseMultiIn() throws JSQLParserException {
		expect("(");
		List<Column> columns = new ArrayList<>();
		do {
			Expression e = parseExpression();
			// Every element of the left tuple must parse to a bare column, so (a + 1, b) IN ...
			// fails here.
			if (!(e instanceof Column)) {
				throw error("a column list before IN");
			}
			columns.add((Column) e);
		} while (accept(","));
		expect(")");
		MultiInExpression in = new MultiInExpression();
		in.setColumnList(columns);
		// NOT may sit between the tuple and IN.
		in.setNot(accept("NOT"));
		expect("IN");
		List<List<Expression>> rows = new ArrayList<>();
		SubSelect subSelect = tryParenSelect();
		if (subSelect != null) {
			in.setSubSelect(subSelect);
		} else {
			expect("(");
			// An inner bracket right after the opening one selects the list-of-rows form;
			// otherwise the bracket's contents are one row.
			if (at("(")) {
				// ((1, 1), (2, 2))
				do {
					expect("(");
					rows.add(parseExpressions());
					expect(")");
				} while (accept(","));
			} else {
				// (1, 1): a single row
				rows.add(parseExpressions());
			}
			expect(")");
		}
		// In the sub-select form rows stays empty.
		in.setValuesList(rows);
		return in;
	}

	private Expression parseBitOr() throws JSQLParserException {
		Expression left = parseBitAnd();
		// | is the lowest arithmetic level, so a | b + c gives BitwiseOr(a, Addition(b, c)).
		while (accept("|")) {
			left = new BitwiseOr(left, parseBitAnd());
		}
		return left;
	}

	private Expression parseBitAnd() throws JSQLParserException {
		Expression left = parseAdditive();
		while (accept("&")) {
			left = new BitwiseAnd(left, parseAdditive());
		}
		return left;
	}

	private Expression parseAdditive() throws JSQLParserException {
		Expression left = parseMultiplicative();
		while (true) {
			// +, - and || share one level and group left: a - b || c gives Concat(Subtraction(a,
			// b), c).
			if (accept("+")) {
				left = new Addition(left, parseMultiplicative());
			} else if (accept("-")) {
				left = new Subtraction(left, parseMultiplicative());
			} else if (accept("||")) {
				left = new Concat(left, parseMultiplicative());
			} else {
				return left;
			}
		}
	}

	private Expression parseMultiplicative() throws JSQLParserException {
		// *, / and % bind tighter than + and - but looser than ^.
		Expression left = parseBitXor();
		while (true) {
			if (accept("*")) {
				left = new Multiplication(left, parseBitXor());
			} else if (accept("/")) {
				left = new Division(left, parseBitXor());
			} else if (accept("%")) {
				left = new Modulo(left, parseBitXor());
			} else {
				return left;
			}
		}
	}

	private Expression parseBitXor() throws JSQLParserException {
		Expression left = parseUnary();
		// ^ binds tighter than *: a * b ^ c gives Multiplication(a, BitwiseXor(b, c)).
		while (accept("^")) {
			left = new BitwiseXor(left, parseUnary());
		}
		return left;
	}

	private Expression parseUnary() throws JSQLParserException {
		// -x gives InverseExpression and repeated signs recurse; a leading + is dropped.
		if (accept("-")) {
			return new InverseExpression(parseUnary());
		}
		if (accept("+")) {
			return parseUnary();
		}
		return parsePrimary();
	}

	private Expression parsePrimary() throws JSQLParserException {
		Token t = peek();
		switch (t.kind) {
		case Token.PARAM:
			p++;
			return new JdbcParameter();
		case Token.INTEGER:
			p++;
			try {
				// An integer too large for a long, such as 99999999999999999999, is kept as a
				// DoubleValue instead of failing.
				Long.parseLong(t.text);
				return new LongValue(t.text);
			} catch (NumberFormatException e) {
				return new DoubleValue(t.text);
			}
		case Token.DECIMAL:
			p++;
			return new DoubleValue(t.text);
		case Token.STRING:
			p++;
			return new StringValue(t.text);
		case Token.SYMBOL:
			if (t.is("(")) {
				// A bracket is a sub-select when it holds one, otherwise a bracketed expression.
				SubSelect subSelect = tryParenSelect();
				if (subSelect != null) {
					return subSelect;
				}
				p++;
				Parenthesis parenthesis = new Parenthesis(parseExpression());
				expect(")");
				return parenthesis;
			}
			// A brace starts a JDBC escape such as {d '...'} or {fn f(...)}.
			if (t.is("{")) {
				return parseEscape();
			}
			// Any other symbol cannot start an expression.
			throw error("an expression");
		default:
			break;
		}
		if (t.kind == Token.IDENT) {
			String word = t.text.toUpperCase();
			if (word.equals("NULL")) {
				p++;
				return new NullValue();
			}
			if (word.equals("CASE")) {
				return parseCase();
			}
			if (word.equals("EXISTS")) {
				p++;
				ExistsExpression exists = new ExistsExpression();
				exists.setRightExpression(parseSubSelect());
				return exists;
			}
			Token next = peek(1);
			// N'abc' is a national string only when the string token starts in the very next
			// column on the same line; with a space between them N is left as a name.
			if (word.equals("N") && next.kind == Token.STRING && next.line == t.line && next.column == t.column + 1) {
				p += 2;
				return new StringValue(next.text);
			}
			if (isReserved(t)) {
				// LEFT(...), RIGHT(...) and INSERT(...) are read as functions despite being
				// reserved; any other reserved word here is an error.
				if (FUNCTION_WORDS.contains(word) && next.is("(")) {
					p++;
					return parseFunction(t.text);
				}
				throw error("an expression");
			}
		} else if (t.kind != Token.QUOTED) {
			// Besides bare words, only quoted names may start a column or function name.
			throw error("an expression");
		}
		List<String> parts = parseNameParts();
		// A name followed by "(" is a function; a dotted name such as s.f(x) keeps its dots.
		if (at("(")) {
			return parseFunction(String.join(".", parts));
		}
		return column(parts);
	}

	private Column parseColumn() throws JSQLParserException {
		return column(parseNameParts());
	}

	/** The last part is the column (its quotes kept apart), the rest the table; an unqualified column gets an empty table. */
	private static Column column(List<String> parts) {
		int n = parts.size();
		Table table;
		// a.b.c gives schema a, table b and column c; a single part gets an empty Table.
		if (n == 1) {
			table = new Table();
		} else {
			table = table(n == 2 ? null : String.join(".", parts.subList(0, n - 2)), parts.get(n - 2));
		}
		String name = parts.get(n - 1);
		char c = name.charAt(0);
		Column column;
		// A quoted column name loses its quotes, which are kept as escape characters for printing.
		if (c == '`' || c == '"' || c == '[') {
			column = new Column(table, name.substring(1, name.length() - 1));
			column.setKeyWordEscapeStart(name.substring(0, 1));
			column.setKeyWordEscapeEnd(name.substring(name.length() - 1));
		} else {
			column = new Column(table, name);
		}
		return column;
	}

	private Function parseFunction(String name) throws JSQLParserException {
		Function function = new Function();
		function.setName(name);
		expect("(");
		// f() has no parameters and count(*) sets the all-columns flag; neither reads further
		// arguments.
		if (accept(")")) {
			return function;
		}
		if (accept("*")) {
			function.setAllColumns(true);
			expect(")");
			return function;
		}
		// DISTINCT inside the call, as in count(DISTINCT a).
		if (accept("DISTINCT")) {
			function.setDistinct(true);
		}
		function.setParameters(new ExpressionList(parseExpressions()));
		// ORDER BY inside the call is stored as an expression list; ASC is skipped.
		if (at("ORDER") && at(1, "BY")) {
			p += 2;
			List orderBy = new ArrayList();
			do {
				orderBy.add(parseExpression());
				accept("ASC");
			} while (accept(","));
			function.setOrderByList(new ExpressionList(orderBy));
		}
		// SEPARATOR takes a string literal, stored with its quotes restored.
		if (accept("SEPARATOR")) {
			function.setSeparator(quote(expectString()));
		}
		expect(")");
		return function;
	}

	/** {d '...'}, {t '...'}, {ts '...'} or {fn f(...)}. */
	private Expression parseEscape() throws JSQLParserException {
		expect("{");
		Token kind = peek();
		// The word after "{" is compared in lower case; a non-word token gives the empty word and
		// falls to the error branch.
		String word = kind.kind == Token.IDENT ? kind.text.toLowerCase() : "";
		// The kind token is consumed here and stepped back over when it is not d, t, ts or fn, so
		// the error points at it.
		p++;
		Expression e;
		if (word.equals("fn")) {
			Token name = peek();
			if (name.kind != Token.IDENT || !at(1, "(")) {
				throw error("a function");
			}
			p++;
			// {fn f(x)} gives a Function marked as escaped.
			Function function = parseFunction(name.text);
			function.setEscaped(true);
			e = function;
		} else if (word.equals("d") || word.equals("t") || word.equals("ts")) {
			Token value = peek();
			String text = expectString();
			try {
				// d, t and ts build DateValue, TimeValue or TimestampValue; an
				// IllegalArgumentException from a malformed string becomes a parse error at the
				// string's line and column.
				e = word.equals("d") ? new DateValue(text) : word.equals("t") ? new TimeValue(text) : new TimestampValue(text);
			} catch (IllegalArgumentException ex) {
				throw new JSQLParserException("Malformed date/time literal '" + text + "' at line " + value.line + ", column " + value.column + ".");
			}
		} else {
			p--;
			throw error("d, t, ts or fn");
		}
		expect("}");
		return e;
	}

	private CaseExpression parseCase() throws JSQLParserException {
		expect("CASE");
		CaseExpression caseExpression = new CaseExpression();
		// Without WHEN right after CASE, the next expression is the switch value, as in CASE x
		// WHEN 1 THEN ... END.
		if (!at("WHEN")) {
			caseExpression.setSwitchExpression(parseExpression());
		}
		List whens = new ArrayList();
		while (accept("WHEN")) {
			WhenClause when = new WhenClause();
			when.setWhenExpression(parseExpression());
			expect("THEN");
			when.setThenExpression(parseExpression());
			whens.add(when);
		}
		// At least one WHEN is required.
		if (whens.isEmpty()) {
			throw error("WHEN");
		}
		caseExpression.setWhenClauses(whens);
		if (accept("ELSE")) {
			caseExpression.setElseExpression(parseExpression());
		}
		expect("END");
		return caseExpression;
	}

	private String expectString() throws JSQLParserException {
		Token t = peek();
		if (t.kind != Token.STRING) {
			throw error("a string literal");
		}
		// Returns the token's text and consumes it only when it is a string literal.
		p++;
		return t.text;
	}

	private static String quote(String s) {
		// Wraps in single quotes and doubles any inner quote: it's becomes 'it''s'.
		return "'" + s.replace("'", "''") + "'";
	}
}
