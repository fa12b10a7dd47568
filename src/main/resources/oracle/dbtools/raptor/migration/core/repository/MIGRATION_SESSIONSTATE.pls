-- MIGRATION_SESSIONSTATE: the migration's session state package. Written in PL/pgSQL for the target
-- stand-in: the package is the schema MIGRATION_SESSIONSTATE; nothing calls into it yet, so it
-- holds no procedures.
CREATE SCHEMA IF NOT EXISTS MIGRATION_SESSIONSTATE;
