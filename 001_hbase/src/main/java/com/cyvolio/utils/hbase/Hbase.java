/*
 * Wraps one HBase client connection plus its admin handle and one current table, all built from a
 * ZooKeeper quorum and port given to the constructor. set must be called first to pick the table;
 * every create, delete, insert, get and scan method after that acts on the table it chose. A
 * single-thread scheduler reruns check every 10 seconds and rebuilds the connection, admin and
 * table if the connection has been closed. Reads come back as lists of string maps, one map per
 * cell, built by result2List. close stops the scheduler and then releases the table, admin and
 * connection.
 */
package com.cyvolio.utils.hbase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class Hbase {

	/**
	 * Used for the warnings from createTable and close; the other messages go to standard output.
	 */
	private static Logger log = Logger.getLogger(Hbase.class);

	private String zkHosts;
	private String zkPort;

	/**
	 * Null until set is called; createTable, deleteTable and check all read it.
	 */
	private TableName tableName;

	private Configuration configuration;
	private Connection connection;
	private Admin admin;
	/**
	 * Bound to tableName by set, and replaced by check whenever the connection is rebuilt.
	 */
	private Table table;

	// 新建一个 定时任务类型的线程池
	private ScheduledExecutorService ses = new ScheduledThreadPoolExecutor(1);

	/**
	 * Builds the configuration and connects at once, so an unreachable cluster surfaces here as an
	 * exception. The first check runs 10 seconds after construction.
	 */
	public Hbase(String zkHosts, String zkPort) throws Exception {
		super();
		this.zkHosts = zkHosts;
		this.zkPort = zkPort;
		this.configuration = HBaseConfiguration.create();

		// The quorum string and client port come straight from the constructor arguments; the
		// remaining settings are fixed values.
		configuration.set("hbase.zookeeper.quorum", zkHosts);
		configuration.set("hbase.zookeeper.property.clientPort", zkPort);

		// zookeeper临时节点的根目录
		configuration.set("zookeeper.znode.parent", "/hbase");

		// 设置RPC超时时间
		configuration.set("hbase.rpc.timeout", "10000");

		// 设置ipc.socket此参数表示客户端等待服务端建立socket连接的超时时间。单位是ms
		configuration.set("ipc.socket.timeout", "10000");

		// Client重新连接HBase的次数
		configuration.set("hbase.client.retries.number", "3");
		// Client重新连接HBase的等待时间。单位是ms
		configuration.set("hbase.client.pause", "1000");

		//ZK的SESSION过期时间
		configuration.set("zookeeper.session.timeout", "10000");
		//ZK重试次数
		configuration.set("zookeeper.recovery.retry", "3");
		//ZK重试时间间隔,单位是毫秒
		configuration.set("zookeeper.recovery.retry.intervalmill", "1000");

		// The same configuration is kept in a field because check reuses it to reconnect.
		connection = ConnectionFactory.createConnection(configuration);

		admin = connection.getAdmin();

		// 每10秒检查一次连接
		ses.scheduleAtFixedRate(check(), 10, 10, TimeUnit.SECONDS);
	}
	
	
	/**
	 * Has to come before any table or row method; until then tableName and table are null.
	 */
	public void set(String tableName) throws IOException {
		this.tableName = TableName.valueOf(tableName);
		table = connection.getTable(this.tableName);
	}
	
	/**
	 * 检查连接, 已关闭时重建连接、admin和table
	 */
	public Runnable check() { 
		  // Only a closed connection triggers a rebuild; an aborted one is just printed.
		  return new Runnable() { 
		   public void run() { 
		    System.out.println("connection checked");
		    try {
				System.out.println(connection.isClosed());
				System.out.println(connection.isAborted());
			    if (connection.isClosed()) {
			    	System.out.println("connection will rebuild");
			    	connection = ConnectionFactory.createConnection(configuration);
			    	admin = connection.getAdmin();
			    	// Reads the outer field, so the rebuilt table is whichever name set chose
			    	// last.
			    	table = connection.getTable(Hbase.this.tableName);
			    }
			} catch (Exception e) {
				// Catching here keeps the periodic task alive, because a scheduled executor stops
				// further runs of a task once it throws.
				e.printStackTrace();
			}
		   } 
		  }; 
		 } 

	/**
	 * Each resource gets its own try, so a failure closing one is logged and the rest are still
	 * closed.
	 */
	public void close() {
		// Shutting down first means no check run can rebuild the connection after it has been
		// closed below.
		ses.shutdown();
		try {
			if (null != table) {
				table.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			if (null != admin) {
				admin.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			if (null != connection) {
				connection.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Each entry in cols becomes one column family. An existing table is left untouched and only
	 * logged, so the families are not changed.
	 */
	public void createTable(String[] cols) throws IOException {
		if (admin.tableExists(tableName)) {
			log.warn(tableName.getNameAsString() + " talbe is exists!");
		} else {
			HTableDescriptor hTableDescriptor = new HTableDescriptor(tableName);
			for (String col : cols) {
				HColumnDescriptor hColumnDescriptor = new HColumnDescriptor(col);
				hTableDescriptor.addFamily(hColumnDescriptor);
			}
			admin.createTable(hTableDescriptor);
		}
	}

	/**
	 * HBase requires a table to be disabled before it can be deleted; a missing table is silently
	 * skipped.
	 */
	public void deleteTable() throws IOException {
		if (admin.tableExists(tableName)) {
			admin.disableTable(tableName);
			admin.deleteTable(tableName);
		}
	}

	/**
	 * 获取数据库中的所有表
	 * 
	 * @throws IOException
	 */
	public void listTables() throws IOException {
		// Prints every table name on the cluster, not only the one chosen by set.
		HTableDescriptor hTableDescriptors[] = admin.listTables();
		for (HTableDescriptor hTableDescriptor : hTableDescriptors) {
			System.out.println(hTableDescriptor.getNameAsString());
		}
	}

	/**
	 * 插入一行数据
	 * 
	 * @throws IOException
	 */
	public void insterRow(String rowkey, String colFamily, String col, String val) throws IOException {
		// Sends one single-cell Put built by row2put.
		table.put(row2put(rowkey, colFamily, col, val));
	}

	/**
	 * 批量插入数据
	 * 
	 * @param puts
	 * @throws IOException
	 */
	public void insterRows(List<Put> puts) throws IOException {
		table.put(puts);
	}

	/**
	 * 将数据封装到Put中
	 */
	public Put row2put(String rowkey, String colFamily, String col, String val) throws IOException {
		// All four strings are converted with Bytes.toBytes; for example ("rw5", "f", "q1",
		// "val5") gives a Put for row rw5 with the value val5 in cell f:q1.
		Put put = new Put(Bytes.toBytes(rowkey));
		put.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col), Bytes.toBytes(val));
		return put;
	}
	
	/**
	 * Adds another cell to an existing Put so that several columns can go in one write.
	 */
	public void putAddColumn(Put put, String colFamily, String col, String val) {
		put.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col), Bytes.toBytes(val));
	}

	/**
	 * The Delete carries only the row key, so the whole row is removed.
	 */
	public void deleRow(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		table.delete(delete);
	}

	public void deleColumnFamily(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		// Removes every column in that family for this one row.
		delete.addFamily(Bytes.toBytes(colFamily));
		table.delete(delete);
	}

	public void deleColumn(String rowkey, String colFamily, String col) throws IOException {
		Delete delete = new Delete(Bytes.toBytes(rowkey));
		// addColumn, unlike addColumns, removes only the newest version of the cell.
		delete.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col));
		table.delete(delete);
	}

	/**
	 * Sends all deletes in one batch call to the table.
	 */
	public void deleRows(List<String> rowkeys) throws IOException {
		List<Delete> deleteList = new ArrayList<Delete>();
		for (String rowkey : rowkeys) {
			Delete delete = new Delete(Bytes.toBytes(rowkey));
			deleteList.add(delete);
		}
		table.delete(deleteList);
	}

	/**
	 * Returns every cell of the row; the overloads below narrow the Get to one family or one
	 * column.
	 */
	public Result getRowResult(String rowkey) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		return table.get(get);
	}

	public Result getRowResult(String rowkey, String colFamily) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		get.addFamily(Bytes.toBytes(colFamily));
		return table.get(get);
	}

	public Result getRowResult(String rowkey, String colFamily, String col) throws IOException {
		Get get = new Get(Bytes.toBytes(rowkey));
		get.addFamily(Bytes.toBytes(colFamily));
		get.addColumn(Bytes.toBytes(colFamily), Bytes.toBytes(col));
		return table.get(get);
	}

	/**
	 * 将行数据转换为List
	 * 
	 * @param rowkey
	 * @throws IOException
	 */
	public List<Map<String, String>> getRowList(String rowkey) throws IOException {
		// The three getRowList overloads mirror getRowResult and flatten the result with
		// result2List.
		return result2List(getRowResult(rowkey));
	}

	public List<Map<String, String>> getRowList(String rowkey, String colFamily) throws IOException {
		return result2List(getRowResult(rowkey, colFamily));
	}

	public List<Map<String, String>> getRowList(String rowkey, String colFamily, String col) throws IOException {
		return result2List(getRowResult(rowkey, colFamily, col));
	}

	/**
	 * 将数据结果转换成为List
	 * 
	 * @param result
	 * @return
	 */
	public List<Map<String, String>> result2List(Result result) {
		// Produces one map per cell with five keys; the qualifier is stored under "row Name" and
		// the cell time under "Timetamp". Bytes become text with the platform default charset.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Cell cell : result.rawCells()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("RowName", new String(CellUtil.cloneRow(cell)));
			map.put("Timetamp", String.valueOf(cell.getTimestamp()));
			map.put("column Family", new String(CellUtil.cloneFamily(cell)));
			map.put("row Name", new String(CellUtil.cloneQualifier(cell)));
			map.put("value", new String(CellUtil.cloneValue(cell)));
			list.add(map);
		}
		return list;
	}

	/**
	 * 查询所有数据
	 * 
	 * @throws IOException
	 */
	public List<List<Map<String, String>>> scanData() throws IOException {
		// An empty Scan covers the whole table, so every row is loaded into memory at once.
		Scan scan = new Scan();
		ResultScanner resultScanner = table.getScanner(scan);
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		for (Result result : resultScanner) {
			list.add(result2List(result));
		}
		return list;
	}

	/**
	 * 按查询范围
	 * 
	 * @param startRow
	 * @param stopRow
	 * @throws IOException
	 */
	public List<List<Map<String, String>>> scanData(String startRow, String stopRow) throws IOException {
		Scan scan = new Scan();
		// The start row is inclusive and the stop row exclusive, so ("a", "c") returns rows from a
		// up to but not including c.
		scan.setStartRow(Bytes.toBytes(startRow));
		scan.setStopRow(Bytes.toBytes(stopRow));
		ResultScanner resultScanner = table.getScanner(scan);
		List<List<Map<String, String>>> list = new ArrayList<List<Map<String, String>>>();
		for (Result result : resultScanner) {
			list.add(result2List(result));
		}
		return list;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Connection getConnection() {
		return connection;
	}

	public Admin getAdmin() {
		return admin;
	}

	public Table getTable() {
		return table;
	}

	public static void main(String[] args) throws Exception  {
		// The defaults apply unless at least two arguments are given; one argument alone is
		// ignored.
		String zkHosts = args.length > 1 ? args[0] : "zk1.example";
		String zkPort = args.length > 1 ? args[1] : "2181";
		
		Hbase h = new Hbase(zkHosts, zkPort);

		h.set("sampleTest");
		h.createTable(new String[] { "f" });
	
		// Writes rows rw0 to rw999 into cell f:q1, pausing 3 seconds each time, so that the
		// periodic connection check runs while rows are being written.
		for(int i=0;i<1000;i++) {
			h.insterRow("rw"+i, "f", "q1", "val"+i);
			System.out.println(i);
			Thread.sleep(3000);
		}
	}

}
