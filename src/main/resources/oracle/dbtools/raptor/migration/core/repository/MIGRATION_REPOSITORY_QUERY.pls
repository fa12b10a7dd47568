-- MIGRATION_REPOSITORY_QUERY: queries over the migration repository shared by the reports. Written
-- in PL/pgSQL for the target stand-in: the package is the schema MIGRATION_REPOSITORY_QUERY holding
-- its functions; the md_ tables are read from the connected user's schema.
CREATE SCHEMA IF NOT EXISTS MIGRATION_REPOSITORY_QUERY;

-- One row per md_ object kind: the number of its rows of the given type ('CAPTURED' or 'CONVERTED').
CREATE OR REPLACE FUNCTION MIGRATION_REPOSITORY_QUERY.getObjectCounts(p_type varchar)
  RETURNS TABLE (object_type text, object_count bigint) LANGUAGE plpgsql AS $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY ARRAY['schemas','tables','columns','constraints','indexes','sequences','views',
      'functions','triggers'] LOOP
    object_type := upper(t);
    EXECUTE format('SELECT count(*) FROM %I WHERE type = $1', 'md_' || t) INTO object_count USING p_type;
    RETURN NEXT;
  END LOOP;
END $$;
