-- POSTGRESQL_TRANSLATE: the translate step. Written in PL/pgSQL for the target stand-in: the
-- package is the schema POSTGRESQL_TRANSLATE holding its procedure; the repository tables live in
-- the connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_TRANSLATE;

-- Oracle text for the project's converted views, functions and triggers.
CREATE OR REPLACE PROCEDURE POSTGRESQL_TRANSLATE.TRANSLATE(project varchar, source_database varchar, capture_version int)
LANGUAGE plpgsql AS $$
DECLARE
  pid int := (SELECT max(project_id) FROM md_projects WHERE project_name = project);
  names jsonb := MIGRATION_UTILITIES.nameMap(pid, NULL, NULL);
BEGIN
  CALL POSTGRESQL_TRANSLATE_VIEWS.translateViews(pid, names);
  CALL POSTGRESQL_TRANSLATE_FUNCTIONS.translateFunctions(pid, names);
  CALL POSTGRESQL_TRANSLATE_FUNCTIONS.translateTriggers(pid, names);
END $$;
