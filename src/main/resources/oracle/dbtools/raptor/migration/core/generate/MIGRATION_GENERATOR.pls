-- MIGRATION_GENERATOR: the parts of Oracle DDL generation shared by the generator and the deploy
-- scripts. Written in PL/pgSQL for the target stand-in: the package is the schema
-- MIGRATION_GENERATOR holding its functions; the md_ tables live in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS MIGRATION_GENERATOR;

-- The column list of a CONVERTED table in column_position order: Oracle name and type, and with
-- with_defaults also its DEFAULT and NOT NULL.
CREATE OR REPLACE FUNCTION MIGRATION_GENERATOR.columns(pid int, sname varchar, tname varchar, with_defaults boolean)
RETURNS text LANGUAGE plpgsql AS $$
BEGIN
  RETURN (SELECT string_agg(oracle_name || ' ' || data_type || CASE WHEN with_defaults THEN
      coalesce(' DEFAULT ' || default_value, '') || CASE WHEN nullable = 'N' THEN ' NOT NULL' ELSE '' END ELSE '' END,
      ', ' ORDER BY column_position)
    FROM md_columns
    WHERE type = 'CONVERTED' AND project_id = pid AND schema_name = sname AND table_name = tname);
END $$;
