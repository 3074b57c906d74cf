/*
 * Builds the SQL text for DatabaseMetaData catalog requests from Oracle's ALL_* dictionary views.
 * getMetaDataSQL takes a request code and the vector of values the caller binds to the returned
 * text's ? markers, drops the leading catalog value, and for some codes reshapes the rest so that
 * their count and order match the markers. The helpers like and is build conditions in which a
 * null bound value selects every row, so callers can bind nulls as they are. KEYS and TYPE are
 * shared fragments, and the TYPES rows are unioned from dual for the type list. Codes with no
 * query return null.
 */
package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.jdbc.base.BaseImplDatabaseMetaData;

import java.sql.SQLException;
import java.util.Vector;

/**
 * What DatabaseMetaData asks of the Oracle driver; OracleConnection fills in the server version.
 * The catalog results are queries of the ALL_* dictionary views. Oracle has no catalogs: the
 * catalog arguments are dropped, and the catalog columns hold the package of a procedure or null.
 */
public class OracleImplDatabaseMetaData extends BaseImplDatabaseMetaData
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** java.sql.Types of a dictionary DATA_TYPE (and DATA_SCALE), as OracleColumn reports such a column */
	private static final String TYPE = "decode(substr(data_type, 1, 9), 'TIMESTAMP', 93, decode(data_type, 'CHAR', 1, 'NCHAR', 1,"
		+ " 'VARCHAR2', 12, 'NVARCHAR2', 12, 'ROWID', 12, 'UROWID', 12, 'NUMBER', decode(data_scale, null, decode(data_precision, null, 3, 6), 3), 'FLOAT', 6,"
		+ " 'LONG', -1, 'DATE', 93, 'RAW', -3, 'LONG RAW', -4, 'CLOB', 2005, 'NCLOB', 2005, 'BLOB', 2004, 'BFILE', 2004, 1111))";
	/** the foreign key columns and the key columns they reference, before the conditions on their tables */
	private static final String KEYS = "select null pktable_cat, p.owner pktable_schem, p.table_name pktable_name,"
		+ " pc.column_name pkcolumn_name, null fktable_cat, f.owner fktable_schem, f.table_name fktable_name,"
		+ " fc.column_name fkcolumn_name, fc.position key_seq, 3 update_rule,"
		+ " decode(f.delete_rule, 'CASCADE', 0, 'SET NULL', 2, 3) delete_rule, f.constraint_name fk_name,"
		+ " p.constraint_name pk_name, decode(f.deferrable, 'DEFERRABLE', decode(f.deferred, 'DEFERRED', 5, 6), 7) deferrability"
		+ " from all_constraints f, all_cons_columns fc, all_constraints p, all_cons_columns pc where f.constraint_type = 'R'"
		+ " and p.owner = f.r_owner and p.constraint_name = f.r_constraint_name and fc.owner = f.owner"
		+ " and fc.constraint_name = f.constraint_name and pc.owner = p.owner and pc.constraint_name = p.constraint_name"
		+ " and pc.position = fc.position and ";
	/** getTypeInfo by type: name, type, precision, literal prefix and suffix, create params, case sensitive, searchable, scales, radix */
	private static final String[] TYPES = {"'LONG RAW' n, -4 t, 2147483647 p, null a, null z, null c, 0 s, 0 q, null i, null x, null r",
		"'RAW', -3, 2000, 'HEXTORAW(''', ''')', 'size', 0, 3, null, null, null",
		"'LONG', -1, 2147483647, '''', '''', null, 1, 0, null, null, null",
		"'CHAR', 1, 2000, '''', '''', 'size', 1, 3, null, null, null",
		"'NUMBER', 3, 38, null, null, 'precision,scale', 0, 3, -84, 127, 10",
		"'FLOAT', 6, 126, null, null, 'precision', 0, 3, null, null, 2",
		"'VARCHAR2', 12, 4000, '''', '''', 'size', 1, 3, null, null, null", "'ROWID', 12, 18, null, null, null, 1, 3, null, null, null",
		"'DATE', 93, 19, 'DATE ''', '''', null, 0, 3, 0, 0, null",
		"'TIMESTAMP', 93, 29, 'TIMESTAMP ''', '''', 'fractional_seconds_precision', 0, 3, 0, 9, null",
		"'TIMESTAMP WITH TIME ZONE', 93, 29, 'TIMESTAMP ''', '''', 'fractional_seconds_precision', 0, 3, 0, 9, null",
		"'TIMESTAMP WITH LOCAL TIME ZONE', 93, 29, 'TIMESTAMP ''', '''', 'fractional_seconds_precision', 0, 3, 0, 9, null",
		"'BLOB', 2004, 2147483647, null, null, null, 0, 0, null, null, null",
		"'BFILE', 2004, 2147483647, null, null, null, 0, 0, null, null, null",
		"'CLOB', 2005, 2147483647, null, null, null, 1, 1, null, null, null"};

	public String getDatabaseProductName() throws SQLException
	{
		return "Oracle";
	}

	/** column matching the pattern of the next marker; any value when it is null */
	private static String like(String column)
	{
		// The backslash escape lets callers match a literal % or _. A row whose column is null
		// never matches, even with a null pattern, because LIKE against null is not true.
		return column + " like nvl(?, '%') escape '\\'";
	}

	/** column equal to the value of the next marker; any value when it is null */
	private static String is(String column)
	{
		// With a null value the column is compared with itself, which is true for every row except
		// those where the column is null.
		return column + " = nvl(?, " + column + ")";
	}

	public String getMetaDataSQL(int code, Vector arguments) throws SQLException
	{
		// From here on, index 0 of arguments is the first non-catalog value, such as the schema.
		// An empty vector is left as it is.
		if (!arguments.isEmpty())
			arguments.remove(0);
		switch (code)
		{
			// Rows with a procedure_name are members of a package, so the package's object_name
			// goes into procedure_cat. Standalone rows use object_name as the name. Package
			// members have object_type PACKAGE and get procedure_type 0.
			case 1:
				return "select decode(procedure_name, null, null, object_name) procedure_cat, owner procedure_schem,"
					+ " nvl(procedure_name, object_name) procedure_name, null reserved1, null reserved2, null reserved3, null remarks,"
					+ " decode(object_type, 'FUNCTION', 2, 'PROCEDURE', 1, 0) procedure_type, nvl(procedure_name, object_name) specific_name"
					+ " from all_procedures where (object_type in ('PROCEDURE', 'FUNCTION') or procedure_name is not null) and "
					+ like("owner") + " and " + like("nvl(procedure_name, object_name)") + " order by 1, 2, 3";
			case 2:
				// Position 0 is a function's return value and gets column_type 5. Otherwise IN
				// gives 1, OUT gives 4, and anything else gives 2. The argument-name pattern is
				// tested against ' ' where the name is null, so the nameless return row still
				// matches '%'. The sort ends with column 18, the ordinal position.
				return "select package_name procedure_cat, owner procedure_schem, object_name procedure_name, argument_name column_name,"
					+ " decode(position, 0, 5, decode(in_out, 'IN', 1, 'OUT', 4, 2)) column_type, " + TYPE + " data_type,"
					+ " data_type type_name, data_precision precision, data_length length, data_scale scale, radix, 1 nullable,"
					+ " null remarks, default_value column_def, null sql_data_type, null sql_datetime_sub, data_length char_octet_length,"
					+ " position ordinal_position, 'YES' is_nullable, object_name specific_name from all_arguments where "
					+ like("owner") + " and " + like("object_name") + " and " + like("nvl(argument_name, ' ')") + " order by 1, 2, 3, 18";
			case 3:
				// Pads with nulls or cuts the vector to the three markers: owner, table and scope.
				// A null scope makes "? <= 1" not true, so the query then returns no rows.
				arguments.setSize(3);
				return "select 1 scope, 'ROWID' column_name, 12 data_type, 'ROWID' type_name, 18 column_size, 0 buffer_length,"
					+ " 0 decimal_digits, 2 pseudo_column from all_tables where " + is("owner") + " and " + is("table_name") + " and ? <= 1";
			case 5:
				// The table types sit at index 2, after schema and table. They move to the end as
				// one comma-wrapped string: {"TABLE","VIEW"} becomes ",TABLE,VIEW,", and a TABLE
				// row passes because that string is like '%,TABLE,%'. With null, nvl substitutes
				// the row's own ",TABLE,", which always matches.
				String[] types = (String[])arguments.remove(2);
				arguments.add((types == null) ? null : "," + String.join(",", types) + ",");
				return "select null table_cat, owner table_schem, object_name table_name, object_type table_type, null remarks,"
					+ " null type_cat, null type_schem, null type_name, null self_referencing_col_name, null ref_generation"
					+ " from all_objects where object_type in ('TABLE', 'VIEW', 'SYNONYM') and " + like("owner") + " and "
					+ like("object_name") + " and nvl(?, ',' || object_type || ',') like '%,' || object_type || ',%' order by 4, 2, 3";
			case 6:
				// DATE reports 19 characters. The TIMESTAMP kinds (substr 'TIME') report 20 plus
				// the scale, so scale 6 gives 26. Other types use the precision, or the length
				// when the precision is null.
				return "select null table_cat, owner table_schem, table_name, column_name, " + TYPE + " data_type, data_type type_name,"
					+ " decode(substr(data_type, 1, 4), 'DATE', 19, 'TIME', 20 + data_scale, nvl(data_precision, data_length)) column_size,"
					+ " 0 buffer_length, data_scale decimal_digits, 10 num_prec_radix, decode(nullable, 'N', 0, 1) nullable, null remarks,"
					+ " data_default column_def, null sql_data_type, null sql_datetime_sub, data_length char_octet_length,"
					+ " column_id ordinal_position, decode(nullable, 'N', 'NO', 'YES') is_nullable, null scope_catalog, null scope_schema,"
					+ " null scope_table, null source_data_type, 'NO' is_autoincrement, 'NO' is_generatedcolumn from all_tab_columns where "
					+ like("owner") + " and " + like("table_name") + " and " + like("column_name") + " order by 2, 3, 17";
			case 7:
				// Schemas are the users in ALL_USERS. There is no catalog column to fill.
				return "select username table_schem, null table_catalog from all_users where " + like("username") + " order by 1";
			case 9:
				return "select null table_cat, table_schema table_schem, table_name, column_name, grantor, grantee, privilege,"
					+ " grantable is_grantable from all_col_privs where " + is("table_schema") + " and " + is("table_name") + " and "
					+ like("column_name") + " order by 4, 7";
			case 10:
				// Imported keys are filtered on the foreign-key table and sorted by the primary
				// table's schema, name and key sequence.
				return KEYS + is("f.owner") + " and " + is("f.table_name") + " order by 2, 3, 9";
			case 11:
				// Exported keys are filtered on the referenced primary-key table instead.
				return KEYS + is("p.owner") + " and " + is("p.table_name") + " order by 6, 7, 9";
			case 12:
				// The values left are parent schema, parent table, foreign catalog, foreign schema
				// and foreign table. Removing index 2 drops the foreign catalog, so the four
				// markers below bind in order.
				arguments.remove(2);
				return KEYS + is("p.owner") + " and " + is("p.table_name") + " and " + is("f.owner") + " and " + is("f.table_name")
					+ " order by 6, 7, 9";
			case 13:
				return "select null table_cat, table_schema table_schem, table_name, grantor, grantee, privilege, grantable is_grantable"
					+ " from all_tab_privs where " + like("table_schema") + " and " + like("table_name") + " order by 2, 3, 6";
			case 14:
				return "select null table_cat, c.owner table_schem, c.table_name, k.column_name, k.position key_seq, c.constraint_name pk_name"
					+ " from all_constraints c, all_cons_columns k where c.constraint_type = 'P' and k.owner = c.owner"
					+ " and k.constraint_name = c.constraint_name and " + is("c.owner") + " and " + is("c.table_name") + " order by 4";
			case 15:
				return "select 'SYNONYM' table_type from dual union all select 'TABLE' from dual union all select 'VIEW' from dual";
			case 16:
				// The values left are schema, table, unique and approximate. setSize keeps the
				// first three, padding with nulls where needed.
				arguments.setSize(3);
				// True asks for unique indexes only, matched through is() on i.uniqueness. Any
				// other value becomes null, which matches every index.
				arguments.set(2, Boolean.TRUE.equals(arguments.get(2)) ? "UNIQUE" : null);
				return "select null table_cat, i.table_owner table_schem, i.table_name, decode(i.uniqueness, 'UNIQUE', 0, 1) non_unique,"
					+ " i.owner index_qualifier, i.index_name, 3 type, c.column_position ordinal_position, c.column_name,"
					+ " decode(c.descend, 'DESC', 'D', 'A') asc_or_desc, null cardinality, null pages, null filter_condition"
					+ " from all_indexes i, all_ind_columns c where c.index_owner = i.owner and c.index_name = i.index_name and "
					+ is("i.table_owner") + " and " + is("i.table_name") + " and " + is("i.uniqueness") + " order by 4, 7, 6, 8";
			case 17:
				// The first TYPES row carries the aliases n, t, p and the rest, which name the
				// union's columns. Joining gives "select 'LONG RAW' n, ... from dual union all
				// select 'RAW', ... from dual", and the outer select renames those columns to the
				// JDBC names.
				return "select n type_name, t data_type, p precision, a literal_prefix, z literal_suffix, c create_params, 1 nullable,"
					+ " s case_sensitive, q searchable, 0 unsigned_attribute, 0 fixed_prec_scale, 0 auto_increment, n local_type_name,"
					+ " i minimum_scale, x maximum_scale, null sql_data_type, null sql_datetime_sub, r num_prec_radix from (select "
					+ String.join(" from dual union all select ", TYPES) + " from dual)";
			// Any code not listed above also gets null. The catalog value has still been removed
			// from arguments.
			default: // 4: no column changes by itself; 8: no catalogs
				return null;
		}
	}
}
