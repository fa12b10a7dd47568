-- POSTGRESQL_TRANSLATE_VIEWS: translate of the converted views. Written in PL/pgSQL for the target
-- stand-in: the package is the schema POSTGRESQL_TRANSLATE_VIEWS holding its procedure; the
-- repository tables live in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_TRANSLATE_VIEWS;

-- The converted views' query text by rewriteSql's rules, casts as CAST(x AS type): Oracle SQL that
-- PostgreSQL (the stand-in runs views for real) runs too.
CREATE OR REPLACE PROCEDURE POSTGRESQL_TRANSLATE_VIEWS.translateViews(pid int, names jsonb) LANGUAGE sql AS $$
  UPDATE md_views SET definition = MIGRATION_UTILITIES.rewriteSql(definition, true, names)
   WHERE type = 'CONVERTED' AND project_id = pid
$$;
