/*
 * Command-line tool that adds or removes a pyIndex column on the Contact and Person tables of an
 * SQLite file. Enabling adds the column over JDBC and fills it with PinyinUtil letters taken from
 * each row's names. Disabling rebuilds each table without the column by writing a script to an
 * external sqlite3 shell. The small builder methods produce the SQL text that both paths use.
 */
package com.belraria.pim;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AlterTable {

	public static void main(String[] args){
		
		// args[0] selects the action and args[1] names the database file; both are read before the
		// try, so fewer than two arguments end in an uncaught ArrayIndexOutOfBoundsException.
		String dbFilePath = args[1];
		String command = args[0];

		try{
			if(command.equals("d")){
				disablePy(dbFilePath);
			}else if(command.equals("e")){
				enablePy(dbFilePath);
			}else{
				System.out.println("Unknow Command!");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both tables share one connection; if pyIndex already exists on Contact, ADD COLUMN throws
	 * and Person is never reached.
	 */
	private static void enablePy(final String dataFilepath) throws SQLException, ClassNotFoundException{
		Connection conn = getConnection(dataFilepath);
		String tablename = "com_belraria_pim_Contact";
		addColumn(conn, tablename);
		updatePyIndex(conn, tablename);
		tablename = "com_belraria_pim_Person";
		addColumn(conn, tablename);
		updatePyIndex(conn, tablename);
		conn.close();
	}
	
	/**
	 * Each table gets its own connection, closed only after restoreTable has waited for the
	 * sqlite3 process to exit.
	 */
	private static void disablePy(final String dataFilepath) throws Exception{
		Connection conn = getConnection(dataFilepath);
		String tablename = "com_belraria_pim_Contact";
		restoreTable(conn, tablename);
		conn.close();
		conn = getConnection(dataFilepath);
		tablename = "com_belraria_pim_Person";
		restoreTable(conn, tablename);
		conn.close();
	}
	
	/**
	 * 构造update table add column 的SQL语句
	 * @param tablename
	 * @return
	 */
	private static String getAddColumnSql(final String tablename){
		return new StringBuilder("ALTER TABLE ").append(tablename).append(" ADD COLUMN pyIndex TEXT").toString();
	}
	
	/**
	 * 构造select firstName,lastName,companyName的SQL语句
	 * 这些字段构造拼音索引pyIndex 
	 * @param tablename
	 * @return
	 */
	private static String getQuerySourceFieldsSql(final String tablename){
		return new StringBuilder("SELECT id, firstName,lastName,companyName FROM ").append(tablename).toString();
	}
	
	/**
	 * 构造更新pyIndex的SQL
	 * @param tablename
	 * @return
	 */
	private static String getUpdatePyIndexSql(final String tablename){
		return new StringBuilder("UPDATE ").append(tablename).append(" set pyIndex = ? where id = ?").toString();
	}
	
	/**
	 * 查询出创建对应数据表的SQL语句
	 * @param tablename
	 * @return
	 */
	private static String getCreateTableSql(String tablename){
		return new StringBuilder("SELECT sql FROM sqlite_master WHERE tbl_name=\"").append(tablename).append("\" AND type=\"table\"").toString();
	}
	
	private static String getMigrateSql(final String tablename, final String backupTablename, final  String fields){
		// The same field list appears on both sides, so columns match by name: fields
		// "id,firstName" on table T give INSERT INTO T_backup (id,firstName) SELECT id,firstName
		// FROM T.
		return new StringBuilder("INSERT INTO ").append(backupTablename).append(" (").append(fields).append(") SELECT ").append(fields.toString()).append(" FROM ").append(tablename).toString();
	}
	/**
	 * 生成查询所有Index以及Trigger的SQL语句
	 * @param tablename
	 * @return
	 */
	private static String getCreateIndexTriggerSql(String tablename){
		// Indexes and triggers go away when the table is dropped, so their stored SQL is collected
		// here to be replayed after the rebuild.
		return new StringBuilder("SELECT sql FROM sqlite_master WHERE tbl_name=\"").append(tablename).append("\" AND type<>\"table\"").toString();
	}
	
	private static String getDropTableSql(String tablename){
		return new StringBuilder("DROP TABLE ").append(tablename).toString();
	}
	
	private static String getAlterTablenameSql(String olderTablename, final String newTablename){
		return new StringBuilder("ALTER TABLE ").append(olderTablename).append(" RENAME TO ").append(newTablename).toString();
	}
	
	/**
	 * 取得数据库连接对象
	 * @param dataFilepath
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	private static Connection getConnection(final String dataFilepath) throws SQLException, ClassNotFoundException{
		// Loading the class registers the driver with DriverManager; restoreTable strips this same
		// URL prefix to recover the file path.
		Class.forName("org.sqlite.JDBC");
		return DriverManager.getConnection(new StringBuilder("jdbc:sqlite:").append(dataFilepath).toString());
	}
	
	private static void addColumn(Connection conn ,final String tablename) throws SQLException{
		Statement stmt = conn.createStatement();
		stmt.executeUpdate(getAddColumnSql(tablename));
		stmt.close();
	}
	
	private static void updatePyIndex(Connection conn, final String tablename) throws SQLException{
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(getQuerySourceFieldsSql(tablename));
		String sourceName = null;
		String pyIndex = null;
		int count = 0;
		// Rows are read through one statement while updates queue in a batch on the same
		// connection, sent once after the loop.
		PreparedStatement pstmt = conn.prepareStatement(getUpdatePyIndexSql(tablename));
		while(rs.next()){
			pyIndex = "";
			count++;
			long id = rs.getLong(1);
			sourceName = rs.getString(2);
			if(null != sourceName && sourceName.length() >= 0){
				pyIndex += PinyinUtil.getFirstLetters(sourceName);
			}
			sourceName = rs.getString(3);
			if(null != sourceName && sourceName.length() > 0){
				pyIndex += PinyinUtil.getFirstLetters(sourceName);
			}
			sourceName = rs.getString(4);
			if(sourceName != null && sourceName.length() > 0){
				// Company letters follow a semicolon: if first, last and company give A, B and C,
				// pyIndex becomes AB;C.
				pyIndex += ";" + PinyinUtil.getFirstLetters(sourceName);
			}
			// Rows whose built string is empty get no update and keep a NULL pyIndex.
			if(pyIndex != null && pyIndex.length() > 0){
				pstmt.setString(1, pyIndex);
				pstmt.setLong(2, id);
				pstmt.addBatch();
			}
		}
		pstmt.executeBatch();
		pstmt.close();
		rs.close();
		stmt.close();
	}
	
	public static void restoreTable(Connection conn, String tablename) throws Exception{
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(getCreateTableSql(tablename)) ;

		String sql = null;
			if(rs.next()){
				sql = rs.getString(1);
			}
		rs.close();
		rs = stmt.executeQuery(getCreateIndexTriggerSql(tablename));
		List<String> indexAndTriggers = new ArrayList<String>();
		while(rs.next()){
			indexAndTriggers.add(rs.getString(1)); 
		}
		rs.close();
		stmt.close();
		
		// A table with no CREATE statement in sqlite_master is left as it is.
		if(sql != null){

			String backupTablename = tablename + "_backup";
			// The column is dropped from the copied definition only if the stored text contains
			// exactly ", pyIndex TEXT".
			sql = sql.replaceAll(tablename, backupTablename);
			sql = sql.replaceAll(", pyIndex TEXT", "");
			
			Runtime rt = Runtime.getRuntime();
	        // The shell opens the file named by the connection URL; each statement goes to its
	        // standard input ending with a semicolon.
	        Process p = rt.exec(new String[]{"sqlite3", conn.getMetaData().getURL().substring("jdbc:sqlite:".length())}); 
	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(p.getOutputStream()));
	        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	        BufferedReader er = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        
	        pw.println(".load /usr/lib/sqlite3_palm_extension.so");
	        pw.flush();
	        
	        pw.println(new StringBuilder(sql).append(";").toString()); 
	        pw.flush();

	        // The text between the first '(' and the last ')' is split on commas and the first
	        // word of each piece is kept, so "id INTEGER PRIMARY KEY, firstName TEXT" yields
	        // "id,firstName".
	        sql = sql.substring(sql.indexOf('(')+1, sql.lastIndexOf(')'));
	        String[] tokens = sql.split(",");
	        String[] subTokens = null;

			StringBuffer fields = new StringBuffer();
	        int fieldCount = 0;
	        for (String token : tokens) {
	        	subTokens = token.trim().split(" ");
	        	if (subTokens.length > 0) {
	        		fieldCount++;
	        		if (fields.length() > 0) {
	        			fields.append(',');
	        		}
	        		fields.append(subTokens[0]);
	        	}
	        }
	        

	        sql = getMigrateSql(tablename, backupTablename, fields.toString()); 
	        pw.println(new StringBuilder(sql).append(";").toString()); 
	        pw.flush();
	        
	        // Rows are copied before the original is dropped, and the backup takes the original
	        // name before the saved indexes and triggers are replayed against it.
	        pw.println(new StringBuilder(getDropTableSql(tablename)).append(";").toString()); 
	        pw.flush();
	        
	        pw.println(new StringBuilder(getAlterTablenameSql(backupTablename, tablename)).append(";").toString()); 
	        pw.flush();
	        
	        for (String trigerOrindex : indexAndTriggers) {
	        	pw.println(new StringBuilder(trigerOrindex).append(";").toString()); 
	        	pw.flush();
			}
	        
	        // .quit ends the script so the shell closes its output and the reads below reach end
	        // of stream.
	        pw.println(".quit");
	        pw.flush();
	        
	        String line = br.readLine();
			while (line != null) {
				System.out.println(line);
				line = br.readLine();
			}
			line = er.readLine();
			while (line != null) {
				System.out.println(line);
				line = er.readLine();
			}
			br.close();
			er.close();

	        pw.close();
	        p.waitFor();
	        System.out.println(p.exitValue());  
		}
		
	}
}
