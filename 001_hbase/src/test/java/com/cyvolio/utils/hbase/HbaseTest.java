/*
 * Exercises the Hbase wrapper against a live HBase reached through ZooKeeper on localhost:2181.
 * All tests share one static instance that is opened once before the class runs and closed once
 * after it. Each test first points that instance at its own table with set, drops the table and
 * recreates it, so earlier runs leave no rows behind. The tests cover the table lifecycle, writes
 * and reads, scans, deletes, the connection check and main, using only the public calls and the
 * maps of string fields that reads return.
 */
package com.cyvolio.utils.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 需要本机2181上的HBase (stubs/hbase)
 */
public class HbaseTest {

	private static Hbase h;

	@BeforeClass
	public static void connect() throws Exception {
		h = new Hbase("localhost", "2181");
	}

	@AfterClass
	public static void close() {
		h.close();
	}

	/**
	 * 每个测试用自己的新表
	 */
	private static void newTable(String name, String... cols) throws IOException {
		h.set(name);
		h.deleteTable();
		h.createTable(cols);
	}

	private static boolean exists(String name) throws IOException {
		return h.getAdmin().tableExists(TableName.valueOf(name));
	}

	@Test
	public void tableLifecycle() throws Exception {
		newTable("lifecycleTest", "a", "b");
		// Two family names were passed, so the descriptor must report exactly 2 column families.
		assertEquals(2, h.getAdmin().getDescriptor(TableName.valueOf("lifecycleTest")).getColumnFamilyCount());

		StringWriter warnings = new StringWriter();
		// Captures the Hbase logger's output so the test can show that a duplicate createTable
		// logs a warning rather than throwing.
		Logger.getLogger(Hbase.class).addAppender(new WriterAppender(new SimpleLayout(), warnings));
		h.createTable(new String[] { "a" });
		assertTrue(warnings.toString().contains("lifecycleTest talbe is exists!"));

		// System.out is swapped so the names that listTables prints can be read, and it is
		// restored in finally even if listTables throws.
		PrintStream out = System.out;
		ByteArrayOutputStream listed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(listed));
		try {
			h.listTables();
		} finally {
			System.setOut(out);
		}
		// Requires the table name to be followed by a newline, so each name is printed on its own
		// line.
		assertTrue(listed.toString().contains("lifecycleTest\n"));

		h.deleteTable();
		assertFalse(exists("lifecycleTest"));
		// A second delete on a table that is already gone must not throw.
		h.deleteTable();
	}

	@Test
	public void writeAndRead() throws Exception {
		newTable("rowTest", "f", "g");
		h.insterRow("r1", "f", "q1", "v1");
		Put put = h.row2put("r2", "f", "q1", "v2");
		h.putAddColumn(put, "f", "q2", "w2");
		h.putAddColumn(put, "g", "q3", "x2");
		h.insterRows(Arrays.asList(put));

		assertEquals(1, h.getRowList("r1").size());
		// r2 holds f:q1, f:q2 and g:q3, which is three cells, and only the two in family f remain
		// once the read is limited to f.
		assertEquals(3, h.getRowList("r2").size());
		assertEquals(2, h.getRowList("r2", "f").size());
		List<Map<String, String>> cells = h.getRowList("r2", "f", "q2");
		assertEquals(1, cells.size());
		Map<String, String> cell = cells.get(0);
		// The map keys are the ones the wrapper produces, spelled as they stand, and the qualifier
		// is stored under "row Name".
		assertEquals("r2", cell.get("RowName"));
		assertEquals("f", cell.get("column Family"));
		assertEquals("q2", cell.get("row Name"));
		assertEquals("w2", cell.get("value"));
		assertTrue(Long.parseLong(cell.get("Timetamp")) > 0);
	}

	@Test
	public void scans() throws Exception {
		newTable("scanTest", "f");
		for (String row : new String[] { "a", "b", "c" }) {
			h.insterRow(row, "f", "q", row);
		}
		assertEquals(3, h.scanData().size());
		List<List<Map<String, String>>> range = h.scanData("a", "c");
		// The start row is included and the stop row is excluded, so the range "a" to "c" returns
		// only rows a and b, in order.
		assertEquals(2, range.size());
		assertEquals("a", range.get(0).get(0).get("RowName"));
		assertEquals("b", range.get(1).get(0).get("RowName"));
	}

	@Test
	public void deletes() throws Exception {
		newTable("deleteTest", "f", "g");
		for (String row : new String[] { "r1", "r2", "r3", "r4" }) {
			Put put = h.row2put(row, "f", "q1", "v");
			h.putAddColumn(put, "f", "q2", "v");
			h.putAddColumn(put, "g", "q", "v");
			h.insterRows(Arrays.asList(put));
		}
		h.deleColumn("r1", "f", "q1");
		// Removing f:q1 from r1 leaves f:q2 and g:q.
		assertEquals(2, h.getRowList("r1").size());
		assertEquals("q2", h.getRowList("r1", "f").get(0).get("row Name"));

		// A null qualifier removes the whole family f from r2, so only g:q is left.
		h.deleColumnFamily("r2", "f", null);
		assertEquals(1, h.getRowList("r2").size());
		assertEquals("g", h.getRowList("r2").get(0).get("column Family"));

		// A null family and a null qualifier remove the whole row.
		h.deleRow("r3", null, null);
		assertTrue(h.getRowList("r3").isEmpty());

		// r3 is already empty, so deleting r1 and r4 leaves r2 as the only row.
		h.deleRows(Arrays.asList("r1", "r4"));
		List<List<Map<String, String>>> left = h.scanData();
		assertEquals(1, left.size());
		assertEquals("r2", left.get(0).get(0).get("RowName"));
	}

	@Test
	public void checkRebuildsClosedConnection() throws Exception {
		newTable("checkTest", "f");
		// A separate instance is used so that closing its connection does not disturb the shared
		// one.
		Hbase checked = new Hbase("localhost", "2181");
		checked.set("checkTest");
		checked.getConnection().close();
		// check() returns a Runnable, and running it directly rebuilds the closed connection
		// without waiting for the schedule.
		checked.check().run();
		assertFalse(checked.getConnection().isClosed());
		checked.insterRow("r", "f", "q", "v");
		assertEquals(1, checked.getRowList("r").size());

		// 定时任务每10秒检查一次, close()之后不再重建
		checked.getConnection().close();
		waitForCheck(checked);
		assertFalse(checked.getConnection().isClosed());
		checked.close();
		waitForCheck(checked);
		// After close() nothing rebuilds the connection, so this wait runs its full length and the
		// connection stays closed.
		assertTrue(checked.getConnection().isClosed());
	}

	private static void waitForCheck(Hbase checked) throws InterruptedException {
		// Polls up to 24 times at 500 ms each, 12 s in all, which is longer than the 10 s check
		// period, and stops as soon as the connection reopens.
		for (int i = 0; i < 24 && checked.getConnection().isClosed(); i++) {
			Thread.sleep(500);
		}
	}

	@Test
	public void mainWritesSampleTest() throws Exception {
		// Dropping sampleTest first ensures that any rows found were written during this run.
		h.set("sampleTest");
		h.deleteTable();
		// main runs on its own thread because the test interrupts it afterwards, and any exception
		// it throws is ignored.
		Thread main = new Thread(() -> {
			try {
				Hbase.main(new String[] { "localhost", "2181" });
			} catch (Exception e) {
				// 中断后停止
			}
		});
		main.start();
		try {
			// Waits up to 60 × 500 ms = 30 s, and because of short-circuiting, rw0 is read only
			// after the table exists.
			for (int i = 0; i < 60 && !(exists("sampleTest") && !h.getRowList("rw0").isEmpty()); i++) {
				Thread.sleep(500);
			}
			assertEquals("val0", h.getRowList("rw0", "f", "q1").get(0).get("value"));
		} finally {
			main.interrupt();
		}
	}

}
