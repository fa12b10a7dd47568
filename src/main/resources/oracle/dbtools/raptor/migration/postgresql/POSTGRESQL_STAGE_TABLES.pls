-- POSTGRESQL_STAGE_TABLES: the capture stage tables, filled from the PostgreSQL catalog by the
-- bridge commands, the metadata files or their external-table copies, and read by
-- POSTGRESQL_CAPTURE.CAPTURE. Written in PL/pgSQL for the target stand-in: the package is the schema
-- POSTGRESQL_STAGE_TABLES holding its procedures; the tables live in the connected user's schema.
-- Every column is text: the rows arrive positionally (bridge, delimited files) or by header (load),
-- always in the column order below, which the catalog queries in POSTGRESQL_CAPTURE.pls and
-- offline/extract_postgresql_metadata.sh follow.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_STAGE_TABLES;

CREATE OR REPLACE FUNCTION POSTGRESQL_STAGE_TABLES.stageTables() RETURNS text[] LANGUAGE sql AS $$
  SELECT ARRAY['stage_pgsql_schemas_stg','stage_pgsql_tables_stg','stage_pgsql_check_constraints_stg',
    'stage_pgsql_pk_constraints_stg','stage_pgsql_fk_constraints_stg','stage_pgsql_indexes_stg',
    'stage_pgsql_sequences_stg','stage_pgsql_functions_stg','stage_pgsql_triggers_stg','stage_pgsql_views_stg',
    'stage_pgsql_datatypemaps_stg']
$$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_STAGE_TABLES.createPostgresCaptureStageTables() LANGUAGE plpgsql AS $$
BEGIN
  CREATE TABLE IF NOT EXISTS stage_pgsql_schemas_stg (catalog_name text, schema_name text, host text, port text,
    username text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_tables_stg (schema_name text, table_name text, num_rows text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_check_constraints_stg (schema_name text, table_name text,
    constraint_name text, check_condition text);
  -- primary keys (constraint_type P) and unique constraints (U)
  CREATE TABLE IF NOT EXISTS stage_pgsql_pk_constraints_stg (schema_name text, table_name text,
    constraint_name text, constraint_type text, column_names text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_fk_constraints_stg (schema_name text, table_name text,
    constraint_name text, column_names text, ref_schema_name text, ref_table_name text, ref_column_names text,
    delete_rule text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_indexes_stg (schema_name text, table_name text, index_name text,
    is_unique text, column_names text, definition text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_sequences_stg (schema_name text, sequence_name text, start_value text,
    increment_by text, min_value text, max_value text, last_value text, cycle text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_functions_stg (schema_name text, function_name text, function_kind text,
    arguments text, return_type text, language text, definition text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_triggers_stg (schema_name text, table_name text, trigger_name text,
    action_timing text, events text, orientation text, function_schema text, function_name text, definition text);
  CREATE TABLE IF NOT EXISTS stage_pgsql_views_stg (schema_name text, view_name text, definition text);
  -- the table columns with their source data types
  CREATE TABLE IF NOT EXISTS stage_pgsql_datatypemaps_stg (schema_name text, table_name text, column_name text,
    column_position text, data_type text, char_length text, numeric_precision text, numeric_scale text,
    nullable text, default_value text);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_STAGE_TABLES.truncatePostgresCaptureStageTables() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY POSTGRESQL_STAGE_TABLES.stageTables() LOOP
    EXECUTE format('TRUNCATE TABLE %I', t);
  END LOOP;
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_STAGE_TABLES.dropPostgresCaptureStageTables() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY POSTGRESQL_STAGE_TABLES.stageTables() LOOP
    EXECUTE format('DROP TABLE IF EXISTS %I', t);
  END LOOP;
END $$;

-- the copies that POSTGRESQL_CAPTURE.capturePostgresqlMetadataExternalTables reads the files into
CREATE OR REPLACE PROCEDURE POSTGRESQL_STAGE_TABLES.dropPostgresCaptureStageExternalTables() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY POSTGRESQL_STAGE_TABLES.stageTables() LOOP
    EXECUTE format('DROP TABLE IF EXISTS %I', replace(t, '_stg', '_ext'));
  END LOOP;
END $$;
