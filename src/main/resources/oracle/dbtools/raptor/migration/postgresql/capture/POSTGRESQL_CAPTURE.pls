-- POSTGRESQL_CAPTURE: reads the PostgreSQL source's catalog into the stage tables (online through the
-- host's bridge commands, offline from the metadata files) and moves the stage rows into the md_
-- model as CAPTURED. Written in PL/pgSQL for the target stand-in: the package is the schema
-- POSTGRESQL_CAPTURE holding its functions and procedure; the stage and md_ tables live in the
-- connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_CAPTURE;

-- One bridge command per stage table, on one line each; PostgresqlCapture replaces
-- <POSTGRESQL_JDBC_CONNECTION> with the quoted source URL and <SCHEMA_ARRAY> with 'public','sales'.
-- The select list follows the stage table's column order. The same queries, word for word, are in
-- offline/extract_postgresql_metadata.sh: change both together.
CREATE OR REPLACE FUNCTION POSTGRESQL_CAPTURE.getOnlinePostgresqlBridgeCommands() RETURNS BRIDGECOMMANDSARRAY LANGUAGE sql AS $$
SELECT ARRAY[
$q$bridge STAGE_PGSQL_SCHEMAS_STG as <POSTGRESQL_JDBC_CONNECTION>(select current_database() as catalog_name, n.nspname as schema_name, host(inet_server_addr()) as host, inet_server_port() as port, current_user as username from pg_namespace n where n.nspname in (<SCHEMA_ARRAY>) order by 2)$q$,
$q$bridge STAGE_PGSQL_TABLES_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, (xpath('/row/c/text()', query_to_xml(format('select count(*) as c from %I.%I', n.nspname, c.relname), false, true, '')))[1]::text as num_rows from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2)$q$,
$q$bridge STAGE_PGSQL_CHECK_CONSTRAINTS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, pg_get_expr(k.conbin, k.conrelid) as check_condition from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace where k.contype = 'c' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3)$q$,
$q$bridge STAGE_PGSQL_PK_CONSTRAINTS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, upper(k.contype) as constraint_type, (select string_agg(a.attname, ',' order by x.i) from unnest(k.conkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.conrelid and a.attnum = x.attnum) as column_names from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace where k.contype in ('p', 'u') and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3)$q$,
$q$bridge STAGE_PGSQL_FK_CONSTRAINTS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, (select string_agg(a.attname, ',' order by x.i) from unnest(k.conkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.conrelid and a.attnum = x.attnum) as column_names, rn.nspname as ref_schema_name, rc.relname as ref_table_name, (select string_agg(a.attname, ',' order by x.i) from unnest(k.confkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.confrelid and a.attnum = x.attnum) as ref_column_names, case k.confdeltype when 'c' then 'CASCADE' when 'n' then 'SET NULL' when 'd' then 'SET DEFAULT' when 'r' then 'RESTRICT' else 'NO ACTION' end as delete_rule from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace join pg_class rc on rc.oid = k.confrelid join pg_namespace rn on rn.oid = rc.relnamespace where k.contype = 'f' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3)$q$,
$q$bridge STAGE_PGSQL_INDEXES_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, ic.relname as index_name, case when i.indisunique then 'Y' else 'N' end as is_unique, (select string_agg(pg_get_indexdef(i.indexrelid, x.k, true), ',' order by x.k) from generate_series(1, i.indnkeyatts) x(k)) as column_names, pg_get_indexdef(i.indexrelid) as definition from pg_index i join pg_class ic on ic.oid = i.indexrelid join pg_class c on c.oid = i.indrelid join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r' and not exists (select 1 from pg_constraint k where k.conindid = i.indexrelid and k.contype in ('p', 'u', 'x')) and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3)$q$,
$q$bridge STAGE_PGSQL_SEQUENCES_STG as <POSTGRESQL_JDBC_CONNECTION>(select s.schemaname as schema_name, s.sequencename as sequence_name, s.start_value, s.increment_by, s.min_value, s.max_value, s.last_value, case when s.cycle then 'Y' else 'N' end as cycle from pg_sequences s where s.schemaname in (<SCHEMA_ARRAY>) order by 1, 2)$q$,
$q$bridge STAGE_PGSQL_FUNCTIONS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, p.proname as function_name, case p.prokind when 'p' then 'PROCEDURE' else 'FUNCTION' end as function_kind, nullif(pg_get_function_arguments(p.oid), '') as arguments, pg_get_function_result(p.oid) as return_type, l.lanname as language, pg_get_functiondef(p.oid) as definition from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_language l on l.oid = p.prolang where p.prokind in ('f', 'p') and not exists (select 1 from pg_depend d where d.classid = 'pg_proc'::regclass and d.objid = p.oid and d.deptype = 'e') and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 4)$q$,
$q$bridge STAGE_PGSQL_TRIGGERS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, t.tgname as trigger_name, case when t.tgtype & 2 = 2 then 'BEFORE' when t.tgtype & 64 = 64 then 'INSTEAD OF' else 'AFTER' end as action_timing, concat_ws(' OR ', case when t.tgtype & 4 = 4 then 'INSERT' end, case when t.tgtype & 16 = 16 then 'UPDATE' end, case when t.tgtype & 8 = 8 then 'DELETE' end, case when t.tgtype & 32 = 32 then 'TRUNCATE' end) as events, case when t.tgtype & 1 = 1 then 'ROW' else 'STATEMENT' end as orientation, fn.nspname as function_schema, f.proname as function_name, pg_get_triggerdef(t.oid, true) as definition from pg_trigger t join pg_class c on c.oid = t.tgrelid join pg_namespace n on n.oid = c.relnamespace join pg_proc f on f.oid = t.tgfoid join pg_namespace fn on fn.oid = f.pronamespace where not t.tgisinternal and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3)$q$,
$q$bridge STAGE_PGSQL_VIEWS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as view_name, btrim(pg_get_viewdef(c.oid, true), ' ;') as definition from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'v' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2)$q$,
$q$bridge STAGE_PGSQL_DATATYPEMAPS_STG as <POSTGRESQL_JDBC_CONNECTION>(select n.nspname as schema_name, c.relname as table_name, a.attname as column_name, a.attnum as column_position, format_type(a.atttypid, null) as data_type, case when a.atttypid in ('bpchar'::regtype, 'varchar'::regtype) and a.atttypmod > 0 then a.atttypmod - 4 end as char_length, case when a.atttypid = 'numeric'::regtype and a.atttypmod > 0 then ((a.atttypmod - 4) >> 16) & 65535 end as numeric_precision, case when a.atttypid = 'numeric'::regtype and a.atttypmod > 0 then (a.atttypmod - 4) & 65535 end as numeric_scale, case when a.attnotnull then 'N' else 'Y' end as nullable, pg_get_expr(d.adbin, d.adrelid) as default_value from pg_attribute a join pg_class c on c.oid = a.attrelid join pg_namespace n on n.oid = c.relnamespace left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum where c.relkind = 'r' and a.attnum > 0 and not a.attisdropped and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 4)$q$
]::BRIDGECOMMANDSARRAY
$$;

CREATE OR REPLACE FUNCTION POSTGRESQL_CAPTURE.CAPTURE(project varchar, description varchar) RETURNS varchar LANGUAGE plpgsql AS $$
DECLARE
  pid int;
  cid int;
BEGIN
  INSERT INTO md_projects (project_name, description, source_database) VALUES (project, description, 'POSTGRESQL')
    RETURNING project_id INTO pid;
  -- capture_version 1 is the version convert asks for (PostgresqlConstants.captureVersion)
  INSERT INTO md_connections (project_id, name, source_database, host, port, catalog_name, username, capture_version)
    SELECT pid, max(catalog_name), 'POSTGRESQL', max(host), max(port), max(catalog_name), max(username), 1
    FROM stage_pgsql_schemas_stg
    RETURNING connection_id INTO cid;
  INSERT INTO md_schemas (project_id, connection_id, type, schema_name)
    SELECT pid, cid, 'CAPTURED', schema_name FROM stage_pgsql_schemas_stg;
  INSERT INTO md_tables (project_id, connection_id, type, schema_name, table_name, num_rows)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, num_rows::bigint FROM stage_pgsql_tables_stg;
  INSERT INTO md_columns (project_id, connection_id, type, schema_name, table_name, column_name, column_position,
      data_type, char_length, numeric_precision, numeric_scale, nullable, default_value)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, column_name, column_position::int, data_type,
      char_length::int, numeric_precision::int, numeric_scale::int, nullable, default_value
    FROM stage_pgsql_datatypemaps_stg;
  INSERT INTO md_constraints (project_id, connection_id, type, schema_name, table_name, constraint_name,
      constraint_type, column_names)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, constraint_name, constraint_type, column_names
    FROM stage_pgsql_pk_constraints_stg;
  INSERT INTO md_constraints (project_id, connection_id, type, schema_name, table_name, constraint_name,
      constraint_type, column_names, ref_schema_name, ref_table_name, ref_column_names, delete_rule)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, constraint_name, 'R', column_names, ref_schema_name,
      ref_table_name, ref_column_names, delete_rule
    FROM stage_pgsql_fk_constraints_stg;
  INSERT INTO md_constraints (project_id, connection_id, type, schema_name, table_name, constraint_name,
      constraint_type, check_condition)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, constraint_name, 'C', check_condition
    FROM stage_pgsql_check_constraints_stg;
  INSERT INTO md_indexes (project_id, connection_id, type, schema_name, table_name, index_name, is_unique,
      column_names, definition)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, index_name, is_unique, column_names, definition
    FROM stage_pgsql_indexes_stg;
  INSERT INTO md_sequences (project_id, connection_id, type, schema_name, sequence_name, start_value,
      increment_by, min_value, max_value, last_value, cycle)
    SELECT pid, cid, 'CAPTURED', schema_name, sequence_name, start_value::numeric, increment_by::numeric,
      min_value::numeric, max_value::numeric, last_value::numeric, cycle
    FROM stage_pgsql_sequences_stg;
  INSERT INTO md_views (project_id, connection_id, type, schema_name, view_name, definition)
    SELECT pid, cid, 'CAPTURED', schema_name, view_name, definition FROM stage_pgsql_views_stg;
  INSERT INTO md_functions (project_id, connection_id, type, schema_name, function_name, function_kind,
      arguments, return_type, language, definition)
    SELECT pid, cid, 'CAPTURED', schema_name, function_name, function_kind, arguments, return_type, language,
      definition
    FROM stage_pgsql_functions_stg;
  INSERT INTO md_triggers (project_id, connection_id, type, schema_name, table_name, trigger_name, action_timing,
      events, orientation, function_schema, function_name, definition)
    SELECT pid, cid, 'CAPTURED', schema_name, table_name, trigger_name, action_timing, events, orientation,
      function_schema, function_name, definition
    FROM stage_pgsql_triggers_stg;
  RETURN 'CAPTURED';
END $$;

-- Fills the stage tables from the delimited metadata files in directory (fields ended by
-- field_delimiter, records by record_delimiter, an empty field is NULL), read on the server into
-- the external-table copies stage_pgsql_*_ext that
-- POSTGRESQL_STAGE_TABLES.dropPostgresCaptureStageExternalTables drops.
CREATE OR REPLACE PROCEDURE POSTGRESQL_CAPTURE.capturePostgresqlMetadataExternalTables(directory varchar,
    record_delimiter varchar, field_delimiter varchar) LANGUAGE plpgsql AS $$
DECLARE
  f text[];
  ext text;
  fields text;
BEGIN
  FOREACH f SLICE 1 IN ARRAY ARRAY[['stage_pgsql_schemas_stg', 'PGSchemas.txt'],
      ['stage_pgsql_tables_stg', 'PGTables.txt'], ['stage_pgsql_check_constraints_stg', 'PGCheckConstraints.txt'],
      ['stage_pgsql_pk_constraints_stg', 'PGPKConstraints.txt'], ['stage_pgsql_fk_constraints_stg', 'PGFKConstraints.txt'],
      ['stage_pgsql_indexes_stg', 'PGIndexes.txt'], ['stage_pgsql_sequences_stg', 'PGSequences.txt'],
      ['stage_pgsql_functions_stg', 'PGFunctions.txt'], ['stage_pgsql_triggers_stg', 'PGTriggers.txt'],
      ['stage_pgsql_views_stg', 'PGViews.txt'], ['stage_pgsql_datatypemaps_stg', 'PGDatatypemaps.txt']] LOOP
    ext := replace(f[1], '_stg', '_ext');
    IF to_regclass(ext) IS NULL THEN
      EXECUTE format('CREATE TABLE %I (LIKE %I)', ext, f[1]);
    END IF;
    EXECUTE format('TRUNCATE TABLE %I', ext);
    SELECT string_agg(format('r[%s]', attnum), ', ' ORDER BY attnum) INTO fields
      FROM pg_attribute WHERE attrelid = f[1]::regclass AND attnum > 0 AND NOT attisdropped;
    EXECUTE format('INSERT INTO %I SELECT %s FROM (SELECT string_to_array(rec, $1, '''') AS r'
        ' FROM unnest(string_to_array(pg_read_file($2), $3)) AS rec WHERE rec <> '''') AS s', ext, fields)
      USING field_delimiter, directory || '/' || f[2], record_delimiter;
    EXECUTE format('INSERT INTO %I SELECT * FROM %I', f[1], ext);
  END LOOP;
END $$;
