-- POSTGRESQL_DEPLOY: the generated DDL and the data scripts (bridge, unload, external tables) of
-- the CONVERTED tables. Written in PL/pgSQL for the target stand-in: the package is the schema
-- POSTGRESQL_DEPLOY holding its functions; the md_ tables live in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_DEPLOY;

-- The source select list of a CONVERTED table in column_position order, each column made to fit
-- its Oracle column: for the bridge as values, for the unload as text (dates and timestamps in
-- the formats that the unload script exports and the data load sets as NLS formats).
CREATE OR REPLACE FUNCTION POSTGRESQL_DEPLOY.sourceColumns(pid int, sname varchar, tname varchar, unload boolean)
RETURNS text LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT string_agg(CASE
      WHEN p.data_type = 'boolean' THEN quote_ident(p.column_name) || '::int'
        || CASE WHEN unload THEN '::text' ELSE '' END
      WHEN NOT unload THEN quote_ident(p.column_name) || CASE WHEN c.data_type ~* '^N?(VARCHAR2|CHAR|CLOB)'
        AND p.data_type NOT IN ('character varying', 'character', 'text') THEN '::text' ELSE '' END
      WHEN c.data_type ~* '^DATE' THEN 'to_char(' || quote_ident(p.column_name) || ', $DATE_FORMAT)'
      WHEN c.data_type ~* '^TIMESTAMP' THEN 'to_char(' || quote_ident(p.column_name) || ', $TIMESTAMP_FORMAT)'
      ELSE quote_ident(p.column_name) || '::text' END, ', ' ORDER BY c.column_position)
    FROM md_columns c JOIN md_columns p USING (project_id, schema_name, table_name, column_position)
    WHERE c.type = 'CONVERTED' AND p.type = 'CAPTURED' AND project_id = pid AND schema_name = sname
      AND table_name = tname);
END $$;

CREATE OR REPLACE FUNCTION POSTGRESQL_DEPLOY.get_all_schema_objects() RETURNS GENERATEOBJECTARRAY
LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT array_agg(ddl ORDER BY project_id, object_order) FROM md_generated_objects);
END $$;

-- Per table: set its schema, then one bridge command appending the source rows positionally.
CREATE OR REPLACE FUNCTION POSTGRESQL_DEPLOY.get_all_bridge_dataload() RETURNS GENERATEOBJECTARRAY
LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT array_agg(c.cmd ORDER BY t.id, c.n)
    FROM md_tables t JOIN md_schemas s USING (project_id, connection_id, type, schema_name),
    LATERAL (VALUES (1, 'ALTER SESSION SET CURRENT_SCHEMA=' || s.oracle_name),
      (2, 'bridge ' || t.oracle_name || ' as "&&JDBCCON"(select '
        || POSTGRESQL_DEPLOY.sourceColumns(t.project_id, t.schema_name, t.table_name, false)
        || ' from ' || quote_ident(t.schema_name) || '.' || quote_ident(t.table_name) || ')')) c(n, cmd)
    WHERE t.type = 'CONVERTED');
END $$;

-- psql commands for the here-document of postgresql_dataunload.sh; the generate step replaces
-- FIELD_DELIMITER, RECORD_DELIMITER and DIRECTORY in them. Per table, all its records (fields
-- joined by the field delimiter, NULL as empty, each record ended by the record delimiter) go
-- into one variable that is written to DIRECTORY<SCHEMA>.<TABLE>.txt without a newline, so the
-- file holds exactly the records.
CREATE OR REPLACE FUNCTION POSTGRESQL_DEPLOY.get_all_unload_data_scripts() RETURNS GENERATEOBJECTARRAY
LANGUAGE plpgsql AS $$
BEGIN
  RETURN ARRAY['\set ON_ERROR_STOP on'] || (SELECT array_agg(c.cmd ORDER BY t.id, c.n)
    FROM md_tables t JOIN md_schemas s USING (project_id, connection_id, type, schema_name),
    LATERAL (VALUES (1, 'SELECT coalesce(string_agg(array_to_string(ARRAY['
        || POSTGRESQL_DEPLOY.sourceColumns(t.project_id, t.schema_name, t.table_name, true)
        || '], concat_ws(''|'',FIELD_DELIMITER), '''') || RECORD_DELIMITER, ''''), '''') AS data FROM '
        || quote_ident(t.schema_name) || '.' || quote_ident(t.table_name) || ' \gset'),
      (2, '\o ''DIRECTORY' || s.oracle_name || '.' || t.oracle_name || '.txt'''),
      (3, '\qecho -n :data'),
      (4, '\o')) c(n, cmd)
    WHERE t.type = 'CONVERTED');
END $$;

-- Per table: an external table over the file the unload script writes, then the copy of its rows
-- into the deployed table.
CREATE OR REPLACE FUNCTION POSTGRESQL_DEPLOY.get_all_external_tables_scripts() RETURNS GENERATEOBJECTARRAY
LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT array_agg(c.cmd ORDER BY t.id, c.n)
    FROM md_tables t JOIN md_schemas s USING (project_id, connection_id, type, schema_name),
    LATERAL (VALUES (1, 'CREATE TABLE ' || s.oracle_name || '.' || t.oracle_name || '_EXT ('
        || MIGRATION_GENERATOR.columns(t.project_id, t.schema_name, t.table_name, false)
        || ') ORGANIZATION EXTERNAL (TYPE ORACLE_LOADER DEFAULT DIRECTORY <DATALOAD_DIRECTORY> ACCESS PARAMETERS '
        || '(RECORDS DELIMITED BY ''<RECORD_DELIMITER>'' FIELDS TERMINATED BY ''<FIELD_DELIMITER>'' '
        || 'MISSING FIELD VALUES ARE NULL) LOCATION (''' || s.oracle_name || '.' || t.oracle_name || '.txt''))'),
      (2, 'INSERT INTO ' || s.oracle_name || '.' || t.oracle_name || ' SELECT * FROM ' || s.oracle_name || '.'
        || t.oracle_name || '_EXT')) c(n, cmd)
    WHERE t.type = 'CONVERTED');
END $$;
