package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects with the URL, user and password given, creates a table, inserts rows, selects them
 * and prints them. Works with both drivers, e.g. jdbc:sqlserver://localhost:1433 or
 * jdbc:oracle://localhost:1521;SID=ORCL.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// Loading a driver class registers it with DriverManager.
		Class.forName(args[0].startsWith("jdbc:oracle:")
			? "com.ibm.crossworlds.jdbc.oracle.OracleDriver"
			: "com.ibm.crossworlds.jdbc.sqlserver.SQLServerDriver");
		try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
			Statement statement = connection.createStatement())
		{
			statement.executeUpdate("CREATE TABLE example (id INT, name VARCHAR(20))");
			statement.executeUpdate("INSERT INTO example VALUES (1, 'one')");
			statement.executeUpdate("INSERT INTO example VALUES (2, 'two')");
			try (ResultSet rows = statement.executeQuery("SELECT id, name FROM example ORDER BY id"))
			{
				while (rows.next())
					System.out.println(rows.getInt(1) + " " + rows.getString(2));
			}
			statement.executeUpdate("DROP TABLE example");
		}
	}
}
