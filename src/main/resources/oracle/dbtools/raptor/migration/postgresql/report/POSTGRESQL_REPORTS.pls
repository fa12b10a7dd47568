-- POSTGRESQL_REPORTS: the report rows of the migration steps and the console output of each step.
-- Written in PL/pgSQL for the target stand-in: the package is the schema POSTGRESQL_REPORTS holding
-- its procedures; the repository tables are read from the connected user's schema. The console
-- procedures print with RAISE NOTICE, which the host shows while SERVEROUTPUT is on.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_REPORTS;

-- One migration_reports row per finished step.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationCaptureStatus(capture_type varchar, status varchar, message varchar)
  LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, step_type, status, message) VALUES ('CAPTURE', capture_type, status, message);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationConvertStatus(status varchar, message varchar) LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, status, message) VALUES ('CONVERT', status, message);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationTranslateStatus(status varchar, message varchar) LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, status, message) VALUES ('TRANSLATE', status, message);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationGenerateStatus(status varchar, message varchar) LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, status, message) VALUES ('GENERATE', status, message);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationDeployStatus(status varchar, message varchar) LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, status, message) VALUES ('DEPLOY', status, message);
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.SetMigrationDataloadStatus(dataload_type varchar, status varchar, message varchar)
  LANGUAGE plpgsql AS $$
BEGIN
  INSERT INTO migration_reports (step, step_type, status, message) VALUES ('DATALOAD', dataload_type, status, message);
END $$;

-- The repository's tables, packages, their procedures and functions, and types.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationRespositoryConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  RAISE NOTICE '%', 'Migration repository';
  RAISE NOTICE '%', format('%-20s %6s', 'OBJECT TYPE', 'COUNT');
  FOR r IN
    SELECT 'TABLE' AS kind, count(*) AS n FROM pg_tables WHERE schemaname = current_schema()
      AND (tablename LIKE 'md\_%' OR tablename LIKE 'migration\_%' OR tablename LIKE 'stage\_pgsql\_%')
    UNION ALL
    SELECT 'PACKAGE', count(*) FROM pg_namespace WHERE nspname LIKE 'migration\_%' OR nspname LIKE 'postgresql\_%'
    UNION ALL
    SELECT 'PROCEDURE/FUNCTION', count(*) FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace
      WHERE n.nspname LIKE 'migration\_%' OR n.nspname LIKE 'postgresql\_%'
    UNION ALL
    SELECT 'TYPE', count(*) FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace
      LEFT JOIN pg_class c ON c.oid = t.typrelid
      WHERE n.nspname = current_schema() AND (t.typtype = 'd' OR c.relkind = 'c')
  LOOP
    RAISE NOTICE '%', format('%-20s %6s', r.kind, r.n);
  END LOOP;
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationCaptureConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  RAISE NOTICE '%', 'Captured objects';
  RAISE NOTICE '%', format('%-20s %8s', 'OBJECT TYPE', 'COUNT');
  FOR r IN SELECT * FROM MIGRATION_REPOSITORY_QUERY.getObjectCounts('CAPTURED') LOOP
    RAISE NOTICE '%', format('%-20s %8s', r.object_type, r.object_count);
  END LOOP;
END $$;

-- The converted counts, then each object whose Oracle name is not just its source name upper-cased.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationConvertConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE
  r record;
  k text[];
  renamed boolean := false;
BEGIN
  RAISE NOTICE '%', 'Converted objects';
  RAISE NOTICE '%', format('%-20s %8s', 'OBJECT TYPE', 'COUNT');
  FOR r IN SELECT * FROM MIGRATION_REPOSITORY_QUERY.getObjectCounts('CONVERTED') LOOP
    RAISE NOTICE '%', format('%-20s %8s', r.object_type, r.object_count);
  END LOOP;
  RAISE NOTICE '%', 'Renamed objects';
  FOREACH k SLICE 1 IN ARRAY ARRAY[['SCHEMA', 'md_schemas', 'schema_name', 'schema_name'],
      ['TABLE', 'md_tables', 'table_name', 'concat_ws(''.'', schema_name, table_name)'],
      ['COLUMN', 'md_columns', 'column_name', 'concat_ws(''.'', schema_name, table_name, column_name)'],
      ['CONSTRAINT', 'md_constraints', 'constraint_name', 'concat_ws(''.'', schema_name, constraint_name)'],
      ['INDEX', 'md_indexes', 'index_name', 'concat_ws(''.'', schema_name, index_name)'],
      ['SEQUENCE', 'md_sequences', 'sequence_name', 'concat_ws(''.'', schema_name, sequence_name)'],
      ['VIEW', 'md_views', 'view_name', 'concat_ws(''.'', schema_name, view_name)'],
      ['FUNCTION', 'md_functions', 'function_name', 'concat_ws(''.'', schema_name, function_name)'],
      ['TRIGGER', 'md_triggers', 'trigger_name', 'concat_ws(''.'', schema_name, trigger_name)']] LOOP
    FOR r IN EXECUTE format('SELECT (%s)::text AS src, oracle_name FROM %I WHERE type = %L AND oracle_name <> upper(%I) ORDER BY id',
        k[4], k[2], 'CONVERTED', k[3]) LOOP
      RAISE NOTICE '%', format('%-11s %s -> %s', k[1], r.src, r.oracle_name);
      renamed := true;
    END LOOP;
  END LOOP;
  IF NOT renamed THEN
    RAISE NOTICE '%', '(none)';
  END IF;
END $$;

CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationGenerateConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  RAISE NOTICE '%', 'Generated DDL statements';
  RAISE NOTICE '%', format('%-20s %8s', 'OBJECT TYPE', 'COUNT');
  FOR r IN SELECT g.object_type, count(*) AS n FROM md_generated_objects g
      GROUP BY g.object_type ORDER BY min(g.object_order), g.object_type LOOP
    RAISE NOTICE '%', format('%-20s %8s', r.object_type, r.n);
  END LOOP;
  RAISE NOTICE '%', format('%-20s %8s', 'TOTAL', (SELECT count(*) FROM md_generated_objects));
END $$;

-- Per converted schema: the tables, views and sequences found in the target against those converted.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationDeployConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  RAISE NOTICE '%', 'Deployed objects (found in the target / converted)';
  RAISE NOTICE '%', format('%-20s %9s %9s %9s', 'SCHEMA', 'TABLES', 'VIEWS', 'SEQUENCES');
  FOR r IN SELECT s.oracle_name,
      (SELECT count(*) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
        WHERE n.nspname = lower(s.oracle_name) AND c.relkind IN ('r', 'p')) || '/' ||
      (SELECT count(*) FROM md_tables t WHERE t.type = 'CONVERTED' AND t.schema_name = s.schema_name) AS tabs,
      (SELECT count(*) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
        WHERE n.nspname = lower(s.oracle_name) AND c.relkind = 'v') || '/' ||
      (SELECT count(*) FROM md_views v WHERE v.type = 'CONVERTED' AND v.schema_name = s.schema_name) AS views,
      (SELECT count(*) FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
        WHERE n.nspname = lower(s.oracle_name) AND c.relkind = 'S') || '/' ||
      (SELECT count(*) FROM md_sequences q WHERE q.type = 'CONVERTED' AND q.schema_name = s.schema_name) AS seqs
    FROM md_schemas s WHERE s.type = 'CONVERTED' ORDER BY s.oracle_name LOOP
    RAISE NOTICE '%', format('%-20s %9s %9s %9s', r.oracle_name, r.tabs, r.views, r.seqs);
  END LOOP;
  IF NOT FOUND THEN
    RAISE NOTICE '%', '(no converted schemas)';
  END IF;
END $$;

-- Per converted table: the number of rows in the target table.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.MigrationDataloadConsoleoutput() LANGUAGE plpgsql AS $$
DECLARE
  r record;
  rel regclass;
  n bigint;
BEGIN
  RAISE NOTICE '%', 'Loaded rows';
  RAISE NOTICE '%', format('%-40s %10s', 'TABLE', 'ROWS');
  FOR r IN SELECT s.oracle_name || '.' || t.oracle_name AS name, lower(s.oracle_name) AS sch, lower(t.oracle_name) AS tab
      FROM md_tables t
      JOIN md_schemas s ON s.type = 'CONVERTED' AND s.schema_name = t.schema_name
      WHERE t.type = 'CONVERTED' ORDER BY 1 LOOP
    rel := to_regclass(format('%I.%I', r.sch, r.tab));
    IF rel IS NULL THEN
      RAISE NOTICE '%', format('%-40s %10s', r.name, 'not found');
    ELSE
      EXECUTE format('SELECT count(*) FROM %s', rel) INTO n;
      RAISE NOTICE '%', format('%-40s %10s', r.name, n);
    END IF;
  END LOOP;
  IF NOT FOUND THEN
    RAISE NOTICE '%', '(no converted tables)';
  END IF;
END $$;

-- Every report row, oldest first.
CREATE OR REPLACE PROCEDURE POSTGRESQL_REPORTS.ShowMigrationAllStatus() LANGUAGE plpgsql AS $$
DECLARE r record;
BEGIN
  RAISE NOTICE '%', 'Migration steps';
  RAISE NOTICE '%', format('%-10s %-39s %-8s %s', 'STEP', 'TYPE', 'STATUS', 'TIME');
  FOR r IN SELECT * FROM migration_reports ORDER BY id LOOP
    RAISE NOTICE '%', format('%-10s %-39s %-8s %s', r.step, r.step_type, r.status,
      to_char(r.created_on, 'YYYY-MM-DD HH24:MI:SS'));
  END LOOP;
END $$;
