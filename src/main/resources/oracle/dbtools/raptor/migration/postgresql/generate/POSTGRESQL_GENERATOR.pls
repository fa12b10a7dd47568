-- POSTGRESQL_GENERATOR: generates the Oracle DDL of the CONVERTED model into md_generated_objects.
-- Written in PL/pgSQL for the target stand-in: the package is the schema POSTGRESQL_GENERATOR
-- holding its procedure; the md_ tables live in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_GENERATOR;

-- Replaces the project's generated rows: one statement per row, no terminator, object_order in
-- deploy order (users and grants, sequences, tables, primary and unique keys, foreign keys,
-- checks, indexes, views, functions, triggers).
CREATE OR REPLACE PROCEDURE POSTGRESQL_GENERATOR.GeneratePostgreSQL(project varchar, source_database varchar,
    converted_version int, schema_password varchar) LANGUAGE plpgsql AS $$
DECLARE pid int := (SELECT max(project_id) FROM md_projects WHERE project_name = project);
BEGIN
  DELETE FROM md_generated_objects WHERE project_id = pid;
  INSERT INTO md_generated_objects (project_id, object_type, schema_name, object_name, object_order, ddl)
  WITH sch AS (SELECT schema_name, oracle_name FROM md_schemas WHERE type = 'CONVERTED' AND project_id = pid),
  tab AS (SELECT t.schema_name, t.table_name, t.id, s.oracle_name sname, t.oracle_name tname
    FROM md_tables t JOIN sch s USING (schema_name) WHERE t.type = 'CONVERTED' AND t.project_id = pid)
  SELECT pid, object_type, sname, oname, row_number() OVER (ORDER BY ord, id, sub), ddl FROM (
    SELECT 1 ord, s.id, g.sub, 'USER' object_type, s.oracle_name sname, s.oracle_name oname, g.ddl
    FROM md_schemas s, LATERAL (VALUES (1, 'CREATE USER ' || s.oracle_name || ' IDENTIFIED BY ' || schema_password),
      (2, 'GRANT CREATE SESSION, CREATE TABLE, CREATE VIEW, CREATE SEQUENCE, CREATE PROCEDURE, CREATE TRIGGER, '
          || 'UNLIMITED TABLESPACE TO ' || s.oracle_name)) g(sub, ddl)
    WHERE s.type = 'CONVERTED' AND s.project_id = pid
    UNION ALL
    -- started past the source's last value (last_value is NULL while the sequence is unused)
    SELECT 2, q.id, 0, 'SEQUENCE', s.oracle_name, q.oracle_name, 'CREATE SEQUENCE ' || s.oracle_name || '.' || q.oracle_name
      || ' START WITH ' || coalesce(q.last_value + q.increment_by, q.start_value) || ' INCREMENT BY ' || q.increment_by
      || coalesce(' MINVALUE ' || q.min_value, '') || coalesce(' MAXVALUE ' || q.max_value, '')
      || CASE WHEN q.cycle = 'Y' THEN ' CYCLE' ELSE ' NOCYCLE' END
    FROM md_sequences q JOIN sch s USING (schema_name) WHERE q.type = 'CONVERTED' AND q.project_id = pid
    UNION ALL
    SELECT 3, t.id, 0, 'TABLE', t.sname, t.tname, 'CREATE TABLE ' || t.sname || '.' || t.tname || ' ('
      || MIGRATION_GENERATOR.columns(pid, t.schema_name, t.table_name, true) || ')'
    FROM tab t
    UNION ALL
    SELECT CASE k.constraint_type WHEN 'R' THEN 5 WHEN 'C' THEN 6 ELSE 4 END,
      k.id, 0, 'CONSTRAINT', t.sname, k.oracle_name, 'ALTER TABLE ' || t.sname || '.' || t.tname || ' ADD CONSTRAINT '
      || k.oracle_name || CASE k.constraint_type
        WHEN 'P' THEN ' PRIMARY KEY (' || k.column_names || ')'
        WHEN 'U' THEN ' UNIQUE (' || k.column_names || ')'
        WHEN 'C' THEN ' CHECK (' || k.check_condition || ')'
        ELSE ' FOREIGN KEY (' || k.column_names || ') REFERENCES ' || k.ref_schema_name || '.' || k.ref_table_name
          || ' (' || k.ref_column_names || ')' || CASE k.delete_rule WHEN 'CASCADE' THEN ' ON DELETE CASCADE'
          WHEN 'SET NULL' THEN ' ON DELETE SET NULL' ELSE '' END END
    FROM md_constraints k JOIN tab t USING (schema_name, table_name)
    WHERE k.type = 'CONVERTED' AND k.project_id = pid
    UNION ALL
    SELECT 7, i.id, 0, 'INDEX', t.sname, i.oracle_name, 'CREATE ' || CASE WHEN i.is_unique = 'Y' THEN 'UNIQUE ' ELSE '' END
      || 'INDEX ' || t.sname || '.' || i.oracle_name || ' ON ' || t.sname || '.' || t.tname || ' (' || i.column_names || ')'
    FROM md_indexes i JOIN tab t USING (schema_name, table_name) WHERE i.type = 'CONVERTED' AND i.project_id = pid
    UNION ALL
    SELECT 8, v.id, 0, 'VIEW', s.oracle_name, v.oracle_name, 'CREATE OR REPLACE VIEW ' || s.oracle_name || '.'
      || v.oracle_name || ' AS ' || v.definition
    FROM md_views v JOIN sch s USING (schema_name) WHERE v.type = 'CONVERTED' AND v.project_id = pid
    UNION ALL
    SELECT 9, f.id, 0, 'FUNCTION', s.oracle_name, f.oracle_name, f.definition
    FROM md_functions f JOIN sch s USING (schema_name)
    WHERE f.type = 'CONVERTED' AND f.project_id = pid AND f.definition IS NOT NULL
    UNION ALL
    SELECT 10, g.id, 0, 'TRIGGER', s.oracle_name, g.oracle_name, g.definition
    FROM md_triggers g JOIN sch s USING (schema_name)
    WHERE g.type = 'CONVERTED' AND g.project_id = pid AND g.definition IS NOT NULL) x;
END $$;
