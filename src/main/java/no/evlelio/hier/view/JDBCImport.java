/*
 * Copies every table named by "show tables" over JDBC into a new WorkBook, with one WorkSheet per
 * table named after it. Row 0 of each sheet holds the column labels. Each result row fills the
 * next sheet row, column by column, and SQL NULL is stored as an EmptyValue.
 */
package no.evlelio.hier.view;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

public abstract class JDBCImport {
	/**
	 * Returns null on any SQL failure; a failure partway through closes the connection too.
	 */
	public static WorkBook jdbcImport(String url, String user, String pass) {
		WorkBook workBook = new WorkBook();
		Connection conn = null;
		try {
		     conn = DriverManager.getConnection(url, user, pass);
		     Statement stat = conn.createStatement();
		     // A single space means the driver does not support quoted identifiers.
		     String quote = conn.getMetaData().getIdentifierQuoteString();
		     // The table list is read in full and its result set closed before the loop, because
		     // running another query on the same Statement closes its open result set.
		     ResultSet tableNamesRS = stat.executeQuery("show tables");
		     List<String> tableNames = new ArrayList<String>();
		     while(tableNamesRS.next()) {
		    	 tableNames.add(tableNamesRS.getString(1));
		     }
		     tableNamesRS.close();
		     for(String tableName : tableNames) {
			     // Quote characters inside the name are doubled. With quote ` the name a`b becomes
			     // `a``b`.
			     String quotedName = (quote == null || " ".equals(quote)) ? tableName
			    		 : quote + tableName.replace(quote, quote + quote) + quote;
			     ResultSet tableContentsRS = stat.executeQuery("select * from "+quotedName);
			     ResultSetMetaData md = tableContentsRS.getMetaData();
			     WorkSheet sheet = new WorkSheet();
			     sheet.setName(tableName);
			     workBook.addSheet(sheet);
			     // JDBC columns are numbered from 1 and sheet columns from 0, so sheet column i
			     // takes label i+1.
			     for(int i = 0 ; i < md.getColumnCount(); ++i) {
			    	 // A cell is reached by combining a column cursor and a row cursor into a cell
			    	 // cursor, then taking inner cell 0.
			    	 new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(sheet, new WorkSheet.ColumnTree(), i), new WorkSheet.OuterRowCursor(sheet, 0)),0).
			    		setInnerCellValue(new InnerCellValue.PrimitiveValue(md.getColumnLabel(i+1)));
			     }
			     // Data starts at sheet row 1, below the label row.
			     int i = 1;
			     while(tableContentsRS.next()) {
			    	 WorkSheet.OuterRowCursor orc = new WorkSheet.OuterRowCursor(sheet, i);
			    	 for(int j = 0; j < md.getColumnCount(); ++j) {
			    		 WorkSheet.InnerCellCursor icc = new WorkSheet.InnerCellCursor(new WorkSheet.OuterCellCursor(new WorkSheet.OuterColCursor(sheet, new WorkSheet.ColumnTree(), j), orc), 0);
			    		 String v = tableContentsRS.getString(j+1);
			    		 icc.setInnerCellValue(v==null?new InnerCellValue.EmptyValue():new InnerCellValue.PrimitiveValue(v));
			    	 }
			    	 ++i;
			     }
			     tableContentsRS.close();
		     }
		     stat.close();
		     conn.close();
		} catch (SQLException e) {
			System.out.println("JDBC import failed; "+e.getMessage());
			// Closing the connection also closes its statement and result sets.
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e2) {
			}
			return null;
		}
		System.out.println("JDBC import succeeded");
		return workBook;
	}
}
