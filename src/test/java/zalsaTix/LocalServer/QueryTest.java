/*
 * Runs query strings through DB.AutoBox against a four-row table and checks the ids that come
 * back. Every check also compares the row count from selectCount with the rows from select, so
 * both paths must agree. The cases cover operator precedence, negation, parameters bound in order
 * with function calls, comparison across number types, missing fields, ordering, limits and parse
 * errors.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static zalsaTix.LocalServer.JobsTest.values;

public class QueryTest {
	DB.AutoBox box;

	/**
	 * The rows leave fields out on purpose: id 3 has no f and id 4 has only s, which the negation,
	 * missing-field and ordering cases rely on.
	 */
	@BeforeEach
	public void rows() {
		DB db = new DB((byte[]) null);
		db.ensureTable("T", DB.map("id", 0), "id");
		box = db.open();
		box.insert("T", DB.map("id", 1, "n", 10L, "s", "b", "f", true));
		box.insert("T", DB.map("id", 2, "n", 20L, "s", "a", "f", false));
		box.insert("T", DB.map("id", 3, "n", 20L, "s", "c"));
		box.insert("T", DB.map("id", 4, "s", "a"));
	}

	/**
	 * Gathers the id of each selected row and fails at once if selectCount disagrees with that
	 * number of rows.
	 */
	List<Object> ids(String ql, Object... args) {
		List<Object> r = values(box.select(ql, args), "id");
		assertEquals((long) r.size(), box.selectCount(ql, args), "count of " + ql);
		return r;
	}

	@Test
	public void andBindsTighterThanOrAndParenthesesAndNotGroup() {
		assertEquals(Arrays.asList(1, 2, 3), ids("from T where id == 1 | id == 2 | n == 20"));
		assertEquals(Arrays.asList(1), ids("from T where id == 1 | id == 2 & n == 10"));
		assertEquals(Arrays.asList(1), ids("from T where (id == 1 | id == 2) & n == 10"));
		assertEquals(Arrays.asList(3, 4), ids("from T where !(id <= 2)"));
		// Row 2 holds false and rows 3 and 4 have no f, so the negation keeps all three.
		assertEquals(Arrays.asList(2, 3, 4), ids("from T where !f"));
		assertEquals(Arrays.asList(1), ids("from T where f"));
	}

	@Test
	public void parametersBindInTextualOrderAndFunctionsAreCalledOnValues() {
		// p holds n and the two bound limits; row 4 has no n, so p[0] is not a Long and the row
		// fails.
		IFunction between = (depth, p) -> p[0] instanceof Long && (Long) p[0] > (Long) p[1] && (Long) p[0] < (Long) p[2];
		// The first argument fills the function slot, then 10L and 25L, then "x". Only n of 20
		// lies strictly between 10 and 25, so ids 2 and 3 come back.
		assertEquals(Arrays.asList(2, 3), ids("from T where ?(n, ?, ?) & s != ?", between, 10L, 25L, "x"));
		IFunction first = (depth, p) -> p[0];
		assertEquals(Arrays.asList(1), ids("from T where ?(f)", first));
		assertEquals(Arrays.asList(2, 3), ids("from T where n == ?", 20));
		// An Integer or a Double argument still matches the stored long 20, and 10.5 keeps only
		// the row with n of 10.
		assertEquals(Arrays.asList(2, 3), ids("from T where n == ?", 20.0));
		assertEquals(Arrays.asList(1), ids("from T where n < ?", 10.5));
	}

	@Test
	public void aMissingFieldComparesFalse() {
		// Row 4 has no n, so even the inequality is false for it.
		assertEquals(Arrays.asList(1), ids("from T where n != 20"));
		assertEquals(Arrays.asList(4), ids("from T where !(n >= 0)"));
		// Row 4, without n, sorts ahead of every value, and the tie at 20 falls back to id.
		assertEquals(Arrays.asList(4, 1, 2, 3), ids("from T order by n, id"));
	}

	@Test
	public void orderAndLimitCutTheRows() {
		assertEquals(Arrays.asList(3, 1, 2, 4), ids("from T order by s desc, id"));
		assertEquals(Arrays.asList(2, 4, 1, 3), ids("from T order by s asc, id"));
		assertEquals(Arrays.asList(4, 3), ids("from T order by id desc limit 2"));
		// The first limit number skips and the second takes: from 4, 3, 2, 1 it skips one and
		// takes one, leaving 3.
		assertEquals(Arrays.asList(3), ids("from T order by id desc limit ?, ?", 1, 1));
		assertEquals(Arrays.asList(), ids("from T limit 9, 2"));
	}

	@Test
	public void badQueriesFailWithTheirText() {
		for (String ql : new String[] { "T where id == 1", "from T where id ==", "from T where (id == 1",
				"from T order id", "from T limit x", "from T where id == 1 junk" }) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> box.select(ql));
			// Each parse error message must carry the whole query text.
			assertTrue(e.getMessage().contains(ql), e.getMessage());
		}
		assertThrows(RuntimeException.class, () -> box.select("from T where s < 1"));
	}
}
