-- MIGRATION_CONVERT: the convert step, a CONVERTED copy of a project's CAPTURED md_ rows with Oracle
-- names and types. Written in PL/pgSQL for the target stand-in: the package is the schema
-- MIGRATION_CONVERT holding its procedure and functions; the repository tables live in the
-- connected user's schema.
CREATE SCHEMA IF NOT EXISTS MIGRATION_CONVERT;

-- A column list ('a, "b"') with the Oracle names of that table's converted columns ('A,B').
CREATE OR REPLACE FUNCTION MIGRATION_CONVERT.columnList(pid int, sch text, tab text, list text) RETURNS text LANGUAGE sql AS $$
  SELECT string_agg(coalesce((SELECT oracle_name FROM md_columns WHERE type = 'CONVERTED' AND project_id = pid
      AND schema_name = sch AND table_name = tab AND column_name = btrim(trim(x), '"')), trim(x)), ',' ORDER BY o)
    FROM regexp_split_to_table(list, ',(?![^(]*\))') WITH ORDINALITY s(x, o)
$$;

-- A column default in Oracle: nextval('s'::regclass) -> SCHEMA.SEQ.NEXTVAL, else rewriteSql's rules.
CREATE OR REPLACE FUNCTION MIGRATION_CONVERT.defaultValue(pid int, sch text, dflt text) RETURNS text LANGUAGE sql AS $$
  SELECT coalesce((SELECT s.oracle_name || '.' || q.oracle_name || '.NEXTVAL' FROM md_sequences q
      JOIN md_schemas s ON s.type = 'CONVERTED' AND s.project_id = pid AND s.schema_name = q.schema_name
      WHERE q.type = 'CONVERTED' AND q.project_id = pid AND q.schema_name = coalesce(btrim(m[1], '"'), sch)
        AND q.sequence_name = btrim(m[2], '"')), MIGRATION_UTILITIES.rewriteSql(dflt, false, '{}'))
    FROM (SELECT regexp_match(dflt, '^nextval\(''(?:("[^"]+"|[^."]+)\.)?("[^"]+"|[^."]+)''::regclass\)$', 'i') m) x
$$;

CREATE OR REPLACE PROCEDURE MIGRATION_CONVERT.CONVERT(project varchar, source_database varchar, capture_version int)
LANGUAGE plpgsql AS $$
DECLARE pid int := (SELECT max(project_id) FROM md_projects WHERE project_name = project);
BEGIN
  -- the PostgreSQL -> Oracle type map (source types as information_schema and the short names give them)
  INSERT INTO md_datatype_map
    SELECT unnest(string_to_array(s, ',')), o, l, p FROM (VALUES
      ('integer,int,int4,serial', 'NUMBER(10)', 'N', 'N'), ('bigint,int8,bigserial', 'NUMBER(19)', 'N', 'N'),
      ('smallint,int2', 'NUMBER(5)', 'N', 'N'), ('numeric,decimal', 'NUMBER', 'N', 'Y'),
      ('real,float4', 'BINARY_FLOAT', 'N', 'N'), ('double precision,float8', 'BINARY_DOUBLE', 'N', 'N'),
      ('boolean,bool', 'NUMBER(1)', 'N', 'N'), ('character varying,varchar', 'VARCHAR2', 'Y', 'N'),
      ('character,char,bpchar', 'CHAR', 'Y', 'N'), ('text,json,jsonb,xml', 'CLOB', 'N', 'N'), ('bytea', 'BLOB', 'N', 'N'),
      ('date', 'DATE', 'N', 'N'), ('timestamp without time zone,timestamp', 'TIMESTAMP(6)', 'N', 'Y'),
      ('timestamp with time zone,timestamptz', 'TIMESTAMP(6) WITH TIME ZONE', 'N', 'Y'),
      ('time without time zone,time', 'VARCHAR2(15 CHAR)', 'N', 'N'), ('time with time zone,timetz', 'VARCHAR2(21 CHAR)', 'N', 'N'),
      ('interval', 'INTERVAL DAY(9) TO SECOND(6)', 'N', 'N'), ('uuid', 'VARCHAR2(36)', 'N', 'N')) v(s, o, l, p)
  ON CONFLICT DO NOTHING;
  -- Oracle's reserved words, then PostgreSQL's that would break the stand-in
  INSERT INTO md_reserved_words SELECT unnest(string_to_array('ACCESS ADD ALL ALTER AND ANY AS ASC AUDIT BETWEEN BY CHAR '
    || 'CHECK CLUSTER COLUMN COMMENT COMPRESS CONNECT CREATE CURRENT DATE DECIMAL DEFAULT DELETE DESC DISTINCT DROP ELSE '
    || 'EXCLUSIVE EXISTS FILE FLOAT FOR FROM GRANT GROUP HAVING IDENTIFIED IMMEDIATE IN INCREMENT INDEX INITIAL INSERT '
    || 'INTEGER INTERSECT INTO IS LEVEL LIKE LOCK LONG MAXEXTENTS MINUS MLSLABEL MODE MODIFY NOAUDIT NOCOMPRESS NOT '
    || 'NOWAIT NULL NUMBER OF OFFLINE ON ONLINE OPTION OR ORDER PCTFREE PRIOR PUBLIC RAW RENAME RESOURCE REVOKE ROW '
    || 'ROWID ROWNUM ROWS SELECT SESSION SET SHARE SIZE SMALLINT START SUCCESSFUL SYNONYM SYSDATE TABLE THEN TO TRIGGER '
    || 'UID UNION UNIQUE UPDATE USER VALIDATE VALUES VARCHAR VARCHAR2 VIEW WHENEVER WHERE WITH '
    || 'ANALYSE ANALYZE ARRAY ASYMMETRIC AUTHORIZATION BINARY BOTH CASE CAST COLLATE COLLATION CONCURRENTLY CONSTRAINT '
    || 'CROSS CURRENT_CATALOG CURRENT_DATE CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER '
    || 'DEFERRABLE DO END EXCEPT FALSE FETCH FOREIGN FREEZE FULL ILIKE INITIALLY INNER ISNULL JOIN LATERAL LEADING LEFT '
    || 'LIMIT LOCALTIME LOCALTIMESTAMP NATURAL NOTNULL OFFSET ONLY OUTER OVERLAPS PLACING PRIMARY REFERENCES RETURNING '
    || 'RIGHT SESSION_USER SIMILAR SOME SYMMETRIC TABLESAMPLE TRAILING TRUE USING VARIADIC VERBOSE WINDOW', ' '))
  ON CONFLICT DO NOTHING;

  -- Oracle names: schemas unique in the project, a schema's objects unique in the schema (tables
  -- first; triggers apart, in their own namespace), columns unique in their table
  CREATE TEMP TABLE cv_names AS
  WITH o(k, id, scope, pri, name) AS (
    SELECT 'S', id, 'S', 0, schema_name FROM md_schemas WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'T', id, 'O.' || schema_name, 1, table_name FROM md_tables WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'V', id, 'O.' || schema_name, 2, view_name FROM md_views WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'Q', id, 'O.' || schema_name, 3, sequence_name FROM md_sequences WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'F', id, 'O.' || schema_name, 4, function_name FROM md_functions WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'I', id, 'O.' || schema_name, 5, index_name FROM md_indexes WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'K', id, 'O.' || schema_name, 6, constraint_name FROM md_constraints WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'G', id, 'G.' || schema_name, 7, trigger_name FROM md_triggers WHERE type = 'CAPTURED' AND project_id = pid
    UNION ALL SELECT 'C', id, 'C.' || schema_name || '.' || table_name, 8, column_name FROM md_columns
      WHERE type = 'CAPTURED' AND project_id = pid)
  SELECT u.* FROM (SELECT array_agg(k ORDER BY pri, id) ks, array_agg(id ORDER BY pri, id) ids,
      MIGRATION_UTILITIES.oracleNames(array_agg(name ORDER BY pri, id)) ns FROM o GROUP BY scope) g,
    unnest(g.ks, g.ids, g.ns) u(k, id, oracle_name);

  INSERT INTO md_schemas (project_id, connection_id, type, schema_name, oracle_name)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, n.oracle_name
      FROM md_schemas c JOIN cv_names n ON n.k = 'S' AND n.id = c.id;
  INSERT INTO md_tables (project_id, connection_id, type, schema_name, table_name, oracle_name, num_rows)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, table_name, n.oracle_name, num_rows
      FROM md_tables c JOIN cv_names n ON n.k = 'T' AND n.id = c.id;
  INSERT INTO md_views (project_id, connection_id, type, schema_name, view_name, oracle_name, definition)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, view_name, n.oracle_name, definition
      FROM md_views c JOIN cv_names n ON n.k = 'V' AND n.id = c.id;
  INSERT INTO md_sequences (project_id, connection_id, type, schema_name, sequence_name, oracle_name, start_value,
      increment_by, min_value, max_value, last_value, cycle)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, sequence_name, n.oracle_name, start_value,
        increment_by, min_value, max_value, last_value, cycle
      FROM md_sequences c JOIN cv_names n ON n.k = 'Q' AND n.id = c.id;
  INSERT INTO md_functions (project_id, connection_id, type, schema_name, function_name, oracle_name, function_kind,
      arguments, return_type, language)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, function_name, n.oracle_name, function_kind,
        arguments, return_type, language
      FROM md_functions c JOIN cv_names n ON n.k = 'F' AND n.id = c.id;
  INSERT INTO md_columns (project_id, connection_id, type, schema_name, table_name, column_name, oracle_name,
      column_position, data_type, char_length, numeric_precision, numeric_scale, nullable, default_value)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, table_name, column_name, n.oracle_name, column_position,
        coalesce(MIGRATION_UTILITIES.oracleType(data_type, char_length, numeric_precision, numeric_scale), 'CLOB'),
        char_length, numeric_precision, numeric_scale, nullable, MIGRATION_CONVERT.defaultValue(pid, schema_name, default_value)
      FROM md_columns c JOIN cv_names n ON n.k = 'C' AND n.id = c.id;
  INSERT INTO md_constraints (project_id, connection_id, type, schema_name, table_name, constraint_name, oracle_name,
      constraint_type, column_names, ref_schema_name, ref_table_name, ref_column_names, delete_rule, check_condition)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, table_name, constraint_name, n.oracle_name, constraint_type,
        MIGRATION_CONVERT.columnList(pid, schema_name, table_name, column_names),
        (SELECT s.oracle_name FROM md_schemas s WHERE s.type = 'CONVERTED' AND s.project_id = pid
           AND s.schema_name = c.ref_schema_name),
        (SELECT t.oracle_name FROM md_tables t WHERE t.type = 'CONVERTED' AND t.project_id = pid
           AND t.schema_name = c.ref_schema_name AND t.table_name = c.ref_table_name),
        MIGRATION_CONVERT.columnList(pid, ref_schema_name, ref_table_name, ref_column_names), delete_rule,
        MIGRATION_UTILITIES.rewriteSql(check_condition, false, MIGRATION_UTILITIES.nameMap(pid, schema_name, table_name))
      FROM md_constraints c JOIN cv_names n ON n.k = 'K' AND n.id = c.id;
  INSERT INTO md_indexes (project_id, connection_id, type, schema_name, table_name, index_name, oracle_name, is_unique,
      column_names, definition)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, table_name, index_name, n.oracle_name, is_unique,
        MIGRATION_CONVERT.columnList(pid, schema_name, table_name, column_names), definition
      FROM md_indexes c JOIN cv_names n ON n.k = 'I' AND n.id = c.id;
  INSERT INTO md_triggers (project_id, connection_id, type, schema_name, table_name, trigger_name, oracle_name,
      action_timing, events, orientation, function_schema, function_name)
    SELECT project_id, connection_id, 'CONVERTED', schema_name, table_name, trigger_name, n.oracle_name, action_timing,
        events, orientation,
        (SELECT s.oracle_name FROM md_schemas s WHERE s.type = 'CONVERTED' AND s.project_id = pid
           AND s.schema_name = c.function_schema),
        (SELECT min(f.oracle_name) FROM md_functions f WHERE f.type = 'CONVERTED' AND f.project_id = pid
           AND f.schema_name = c.function_schema AND f.function_name = c.function_name)
      FROM md_triggers c JOIN cv_names n ON n.k = 'G' AND n.id = c.id;
  DROP TABLE cv_names;
END $$;
