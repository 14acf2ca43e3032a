package corelogic.adapter.jdbc;

import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Processor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the SQL of a BLD. The statements are the BLD property "sql.&lt;sqlId&gt;"; sqlId is the
 * input's property or field, else the BLD property "sqlId". Statements are separated by ";" and
 * run in order. Each runs once for each input row (the most rows among the fields it names, at
 * least one); a named placeholder :FIELD is bound as a parameter from that row. The rows of a query
 * are appended to the output by column label. The SQL text itself may hold neither ";" nor ":name"
 * in a literal.
 */
public class JdbcProcessor extends Processor {

	/**
	 * Example: "WHERE ID = :ID AND NM = :NM" becomes "WHERE ID = ? AND NM = ?" with the names [ID,
	 * NM].
	 */
	private static final Pattern PARAM = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	@Override
	protected void executeAll(DataSet input, DataSet output) throws Exception {
		String sqlId = getProperty("sqlId", input);
		String sqlText = sqlId == null ? null : getProperty("sql." + sqlId);
		if (sqlText == null)
			throw new ResourceException("unknown sqlId " + sqlId + " in BLD " + getIOSchema().getName());
		Connection conn = ((ConnectionImpl) getDataSetConnection()).getJdbcConnection();
		for (String sql : sqlText.split(";")) {
			if (sql.trim().length() == 0)
				continue;
			List<String> names = new ArrayList<String>();
			Matcher m = PARAM.matcher(sql);
			// A StringBuffer is used because Matcher.appendReplacement takes one.
			StringBuffer buf = new StringBuffer();
			while (m.find()) {
				names.add(m.group(1));
				m.appendReplacement(buf, "?");
			}
			m.appendTail(buf);
			// Example: ID holding 3 values and NM holding 1 runs the statement 3 times. With no
			// placeholders it runs once.
			int rows = 1;
			for (String name : names)
				rows = Math.max(rows, input.getCount(name));
			try (PreparedStatement ps = conn.prepareStatement(buf.toString())) {
				for (int row = 0; row < rows; row++) {
					for (int i = 0; i < names.size(); i++) {
						Object val = input.get(names.get(i), row);
						// JDBC parameters count from 1. Numbers are bound as they are, and any
						// other value is bound as its text.
						ps.setObject(i + 1, val instanceof Number ? val : val.toString());
					}
					// execute is true only for a result set; update counts are dropped.
					if (ps.execute())
						readRows(ps.getResultSet(), output);
				}
			}
		}
	}

	private static void readRows(ResultSet rs, DataSet output) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			for (int c = 1; c <= md.getColumnCount(); c++)
				output.add(md.getColumnLabel(c), rs.getObject(c));
		}
	}
}
