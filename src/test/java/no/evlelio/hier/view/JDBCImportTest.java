/*
 * Imports a live database through JDBCImport and checks the workbook it builds. Before each test,
 * two tables are created and filled with prepared statements: one with an ordinary name and one
 * whose name holds a backquote. Both are dropped afterwards, so the database must start without
 * them. Connection settings come from system properties or the environment, with fixed fallbacks.
 */
package no.evlelio.hier.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import no.evlelio.hier.model.InnerCellValue;
import no.evlelio.hier.model.WorkBook;
import no.evlelio.hier.model.WorkSheet;

/**
 * Runs against the MariaDB server and the empty test database that .ci/run sets up on this
 * machine.
 */
class JDBCImportTest {
	private static String setting(String name, String fallback) {
		// A system property takes precedence over an environment variable of the same name; the
		// fallback is used only when both are missing.
		String value = System.getProperty(name, System.getenv(name));
		return value == null ? fallback : value;
	}

	private static final String URL = setting("HIER_DB_URL", "jdbc:mariadb://localhost:3306/hier_test");
	private static final String USER = setting("HIER_DB_USER", "hier");
	private static final String PASSWORD = setting("HIER_DB_PASSWORD", "hier-test");

	private Connection conn;

	@BeforeEach
	void createTables() throws Exception {
		conn = DriverManager.getConnection(URL, USER, PASSWORD);
		try (Statement s = conn.createStatement()) {
			s.execute("create table people (id int, name varchar(20), born date)");
			// Inside a quoted name, a doubled backquote stands for one, so the table is named
			// odd`name; this exercises how the import quotes names.
			s.execute("create table `odd``name` (v varchar(10))");
		}
		try (PreparedStatement p = conn.prepareStatement("insert into people values (?, ?, ?)")) {
			p.setInt(1, 1);
			p.setString(2, "Alice");
			p.setString(3, "1990-01-02");
			p.executeUpdate();
			p.setInt(1, 2);
			p.setString(2, "Bob");
			// A null date, to show that a SQL null becomes an empty cell.
			p.setNull(3, Types.DATE);
			p.executeUpdate();
		}
		try (PreparedStatement p = conn.prepareStatement("insert into `odd``name` values (?)")) {
			p.setString(1, "x`y");
			p.executeUpdate();
		}
	}

	@AfterEach
	void dropTables() throws Exception {
		try (Statement s = conn.createStatement()) {
			// Both tables are dropped in one statement, and "if exists" keeps a half-finished
			// setup from failing here.
			s.execute("drop table if exists people, `odd``name`");
		}
		conn.close();
	}

	@Test
	void importsEveryTableAsASheet() {
		WorkBook book = JDBCImport.jdbcImport(URL, USER, PASSWORD);

		assertEquals(2, book.getSheetCount());
		// The name is read back with a single backquote.
		assertEquals("odd`name", book.getSheet(0).getName());
		WorkSheet odd = book.getSheet(0);
		// Row 0 holds the column names, and the data rows start at row 1.
		assertEquals("v", Gui.text(odd, 0, 0, 0));
		assertEquals("x`y", Gui.text(odd, 0, 1, 0));
		WorkSheet people = book.getSheet(1);
		assertEquals("people", people.getName());
		assertEquals("id name born", Gui.text(people, 0, 0, 0) + " " + Gui.text(people, 1, 0, 0) + " " + Gui.text(people, 2, 0, 0));
		assertEquals("1 Alice 1990-01-02", Gui.text(people, 0, 1, 0) + " " + Gui.text(people, 1, 1, 0) + " " + Gui.text(people, 2, 1, 0));
		assertEquals("Bob", Gui.text(people, 1, 2, 0));
		// The second record's null date becomes an EmptyValue, and the three rows are the header
		// plus the two records.
		assertInstanceOf(InnerCellValue.EmptyValue.class, Gui.cell(people, 2, 2, 0).getInnerCellValue());
		assertEquals(3, people.visualRowCount());
		assertEquals(3, people.visualColCount(people.getShown()));
	}

	@Test
	void aWrongPasswordGivesNull() {
		// A refused login gives null rather than an exception.
		assertNull(JDBCImport.jdbcImport(URL, USER, PASSWORD + "-wrong"));
	}
}
