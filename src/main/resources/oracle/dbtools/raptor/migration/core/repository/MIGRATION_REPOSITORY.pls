-- MIGRATION_REPOSITORY: the migration repository tables and the procedures that create, drop,
-- empty and clear them. Written in PL/pgSQL for the target stand-in: the package is the schema
-- MIGRATION_REPOSITORY holding its procedures; the tables live in the connected user's schema.
-- Every md_ row is CAPTURED (as read from the source) or CONVERTED (Oracle names and types), and
-- keeps the source schema_name so the two can be joined.
CREATE SCHEMA IF NOT EXISTS MIGRATION_REPOSITORY;

CREATE OR REPLACE PROCEDURE MIGRATION_REPOSITORY.createAllRepositoryTables() LANGUAGE plpgsql AS $$
DECLARE s text;
BEGIN
  CREATE TABLE IF NOT EXISTS md_projects (project_id serial PRIMARY KEY, project_name varchar(4000) NOT NULL,
    description varchar(4000), source_database varchar(100), created_on timestamp DEFAULT CURRENT_TIMESTAMP);
  CREATE TABLE IF NOT EXISTS md_connections (connection_id serial PRIMARY KEY, project_id int NOT NULL,
    name varchar(4000), source_database varchar(100), host varchar(4000), port varchar(10),
    catalog_name varchar(4000), username varchar(4000), capture_version int, created_on timestamp DEFAULT CURRENT_TIMESTAMP);
  CREATE TABLE IF NOT EXISTS md_schemas (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), oracle_name varchar(128));
  CREATE TABLE IF NOT EXISTS md_tables (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), table_name varchar(4000), oracle_name varchar(128), num_rows bigint);
  CREATE TABLE IF NOT EXISTS md_columns (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), table_name varchar(4000), column_name varchar(4000), oracle_name varchar(128),
    column_position int, data_type varchar(4000), char_length int, numeric_precision int, numeric_scale int,
    nullable char(1), default_value varchar(4000));
  CREATE TABLE IF NOT EXISTS md_constraints (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), table_name varchar(4000), constraint_name varchar(4000), oracle_name varchar(128),
    constraint_type char(1), column_names varchar(4000), ref_schema_name varchar(4000), ref_table_name varchar(4000),
    ref_column_names varchar(4000), delete_rule varchar(30), check_condition varchar(4000));
  CREATE TABLE IF NOT EXISTS md_indexes (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), table_name varchar(4000), index_name varchar(4000), oracle_name varchar(128),
    is_unique char(1), column_names varchar(4000), definition text);
  CREATE TABLE IF NOT EXISTS md_sequences (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), sequence_name varchar(4000), oracle_name varchar(128), start_value numeric,
    increment_by numeric, min_value numeric, max_value numeric, last_value numeric, cycle char(1));
  CREATE TABLE IF NOT EXISTS md_views (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), view_name varchar(4000), oracle_name varchar(128), definition text);
  CREATE TABLE IF NOT EXISTS md_functions (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), function_name varchar(4000), oracle_name varchar(128), function_kind varchar(30),
    arguments varchar(4000), return_type varchar(4000), language varchar(100), definition text);
  CREATE TABLE IF NOT EXISTS md_triggers (id serial PRIMARY KEY, project_id int, connection_id int, type varchar(20),
    schema_name varchar(4000), table_name varchar(4000), trigger_name varchar(4000), oracle_name varchar(128),
    action_timing varchar(30), events varchar(100), orientation varchar(30), function_schema varchar(4000),
    function_name varchar(4000), definition text);
  CREATE TABLE IF NOT EXISTS md_datatype_map (source_type varchar(4000) PRIMARY KEY, oracle_type varchar(4000),
    use_length char(1), use_precision char(1));
  CREATE TABLE IF NOT EXISTS md_reserved_words (keyword varchar(128) PRIMARY KEY);
  CREATE TABLE IF NOT EXISTS md_generated_objects (id serial PRIMARY KEY, project_id int, object_type varchar(30),
    schema_name varchar(128), object_name varchar(128), object_order int, ddl text);
  CREATE TABLE IF NOT EXISTS migration_status (status varchar(100), updated_on timestamp DEFAULT CURRENT_TIMESTAMP);
  CREATE TABLE IF NOT EXISTS migration_reports (id serial PRIMARY KEY, step varchar(30), step_type varchar(100),
    status varchar(30), message varchar(4000), created_on timestamp DEFAULT CURRENT_TIMESTAMP);
  -- the collection types that the repository's functions return
  FOREACH s IN ARRAY ARRAY['CREATE DOMAIN VARCHARARRAY AS varchar(4000)[]', 'CREATE DOMAIN NUMBERARRAY AS numeric[]',
      'CREATE DOMAIN GENERATEOBJECTARRAY AS text[]', 'CREATE DOMAIN BRIDGECOMMANDSARRAY AS text[]',
      'CREATE TYPE DATA_SCRIPT AS (object_name varchar(128), script text)'] LOOP
    BEGIN
      EXECUTE s;
    EXCEPTION WHEN duplicate_object THEN NULL;
    END;
  END LOOP;
END $$;

CREATE OR REPLACE FUNCTION MIGRATION_REPOSITORY.repositoryTables() RETURNS text[] LANGUAGE sql AS $$
  SELECT ARRAY['md_projects','md_connections','md_schemas','md_tables','md_columns','md_constraints','md_indexes',
    'md_sequences','md_views','md_functions','md_triggers','md_datatype_map','md_reserved_words',
    'md_generated_objects','migration_status','migration_reports']
$$;

CREATE OR REPLACE PROCEDURE MIGRATION_REPOSITORY.dropAllRepositoryTables() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY MIGRATION_REPOSITORY.repositoryTables() LOOP
    EXECUTE format('DROP TABLE IF EXISTS %I CASCADE', t);
  END LOOP;
END $$;

-- migrate clean: every captured, converted and generated row and the status go; the maps stay.
CREATE OR REPLACE PROCEDURE MIGRATION_REPOSITORY.truncateAllRepositoryTables() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY MIGRATION_REPOSITORY.repositoryTables() LOOP
    IF t NOT IN ('md_datatype_map', 'md_reserved_words') THEN
      EXECUTE format('TRUNCATE TABLE %I RESTART IDENTITY', t);
    END IF;
  END LOOP;
END $$;

CREATE OR REPLACE PROCEDURE MIGRATION_REPOSITORY.deleteGenerateData() LANGUAGE plpgsql AS $$
BEGIN
  DELETE FROM md_generated_objects;
END $$;

CREATE OR REPLACE PROCEDURE MIGRATION_REPOSITORY.deleteConvertandGenerateData() LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY ARRAY['md_schemas','md_tables','md_columns','md_constraints','md_indexes','md_sequences',
      'md_views','md_functions','md_triggers'] LOOP
    EXECUTE format('DELETE FROM %I WHERE type = %L', t, 'CONVERTED');
  END LOOP;
  CALL MIGRATION_REPOSITORY.deleteGenerateData();
END $$;
