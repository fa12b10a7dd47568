-- POSTGRESQL_TRANSLATE_FUNCTIONS: translate of functions, procedures and triggers into Oracle
-- PL/SQL text. Written in PL/pgSQL for the target stand-in: the package is the schema
-- POSTGRESQL_TRANSLATE_FUNCTIONS holding its functions and procedures; the repository tables live
-- in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS POSTGRESQL_TRANSLATE_FUNCTIONS;

-- The PL/SQL type of an argument or return type: the Oracle type without its length (NUMBER,
-- VARCHAR2, TIMESTAMP WITH TIME ZONE ...); a type not in the map is kept.
CREATE OR REPLACE FUNCTION POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlType(t text) RETURNS text LANGUAGE sql AS $$
  SELECT coalesce(regexp_replace(MIGRATION_UTILITIES.oracleType(t, 1, NULL, NULL), '\(.*?\)', '', 'g'), t)
$$;

-- One argument '[IN|OUT|INOUT|VARIADIC] [name] type [DEFAULT x]' as 'name [OUT|IN OUT] type [DEFAULT x]';
-- an argument without a name is named P<position>.
CREATE OR REPLACE FUNCTION POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlArg(a text, pos bigint) RETURNS text LANGUAGE plpgsql AS $$
DECLARE
  d text := substring(a from '(?i)\sDEFAULT\s+(.*)$');
  m text := upper(substring(a from '(?i)^\s*(IN|OUT|INOUT|VARIADIC)\s'));
  n text;
BEGIN
  a := trim(regexp_replace(regexp_replace(a, '(?i)\sDEFAULT\s.*$', ''), '(?i)^\s*(IN|OUT|INOUT|VARIADIC)\s', ''));
  n := CASE WHEN MIGRATION_UTILITIES.oracleType(a, NULL, NULL, NULL) IS NULL THEN split_part(a, ' ', 1) END;
  RETURN coalesce(n, 'P' || pos) || CASE m WHEN 'OUT' THEN ' OUT' WHEN 'INOUT' THEN ' IN OUT' ELSE '' END || ' '
    || POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlType(trim(substr(a, coalesce(length(n), 0) + 1)))
    || coalesce(' DEFAULT ' || MIGRATION_UTILITIES.rewriteSql(d, true, '{}'), '');
END $$;

-- The body of a pg_get_functiondef text (inside its $tag$ quotes) in PL/SQL: the declarations'
-- types as Oracle types, then rewriteSql's rules; starts with DECLARE when the source's does and
-- ends with ;.
CREATE OR REPLACE FUNCTION POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlBody(def text, names jsonb) RETURNS text LANGUAGE plpgsql AS $$
DECLARE
  b text := (regexp_match(def, '\$(\w*)\$(.*)\$\1\$'))[2];
  i int := regexp_instr(b, '\mBEGIN\M', 1, 1, 0, 'i');
BEGIN
  SELECT string_agg(coalesce(m[1] || MIGRATION_UTILITIES.oracleType(m[2], NULL, NULL, NULL) || m[3], s), ';' ORDER BY o)
    INTO def FROM regexp_split_to_table(left(b, i - 1), ';') WITH ORDINALITY x(s, o),
    LATERAL (SELECT regexp_match(s, '^(\s*(?:DECLARE\s+)?\w+\s+(?:CONSTANT\s+)?)(\w+(?:\s+(?:varying|precision))?'
      || '(?:\s*\(\s*\d+\s*(?:,\s*\d+\s*)?\))?(?:\s+with(?:out)?\s+time\s+zone)?)(.*)$', 'i') m) y;
  RETURN regexp_replace(trim(MIGRATION_UTILITIES.rewriteSql(def || substr(b, i), true, names), E' \t\r\n'), '([^;])$', '\1;');
END $$;

-- CREATE OR REPLACE FUNCTION|PROCEDURE <SCHEMA>.<NAME> (args) [RETURN type] IS ... for every
-- converted PL/pgSQL function and procedure but trigger functions (they become the triggers).
CREATE OR REPLACE PROCEDURE POSTGRESQL_TRANSLATE_FUNCTIONS.translateFunctions(pid int, names jsonb) LANGUAGE sql AS $$
  UPDATE md_functions f SET definition = 'CREATE OR REPLACE ' || k.kind || ' ' || s.oracle_name || '.' || f.oracle_name
      || coalesce(' (' || (SELECT string_agg(POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlArg(a, o), ', ' ORDER BY o)
           FROM regexp_split_to_table(c.arguments, ',(?![^(]*\))') WITH ORDINALITY x(a, o)) || ')', '')
      || CASE k.kind WHEN 'FUNCTION' THEN ' RETURN ' || POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlType(c.return_type) ELSE '' END
      || E' IS\n' || regexp_replace(POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlBody(c.definition, names), '^DECLARE\M\s*', '', 'i')
    FROM md_functions c, md_schemas s, LATERAL (SELECT CASE WHEN c.function_kind ILIKE 'p%'
      OR coalesce(c.return_type, 'void') IN ('void', 'record') THEN 'PROCEDURE' ELSE 'FUNCTION' END kind) k
   WHERE f.type = 'CONVERTED' AND f.project_id = pid AND c.type = 'CAPTURED' AND c.project_id = pid
     AND c.schema_name = f.schema_name AND c.function_name = f.function_name AND c.arguments IS NOT DISTINCT FROM f.arguments
     AND s.type = 'CONVERTED' AND s.project_id = pid AND s.schema_name = f.schema_name
     AND c.language = 'plpgsql' AND c.return_type IS DISTINCT FROM 'trigger'
$$;

-- CREATE OR REPLACE TRIGGER <SCHEMA>.<NAME> BEFORE|AFTER <events> ON <SCHEMA>.<TABLE> [FOR EACH ROW]
-- [WHEN (..)] <body of its trigger function>, NEW./OLD. as :NEW./:OLD., TG_OP = 'INSERT' as
-- INSERTING (and UPDATING, DELETING), RETURN NEW|OLD|NULL; removed.
CREATE OR REPLACE PROCEDURE POSTGRESQL_TRANSLATE_FUNCTIONS.translateTriggers(pid int, names jsonb) LANGUAGE sql AS $$
  UPDATE md_triggers g SET definition = 'CREATE OR REPLACE TRIGGER ' || s.oracle_name || '.' || g.oracle_name || ' '
      || h[1] || ' ' || MIGRATION_UTILITIES.rewriteSql(h[2], false, names) || ' ON ' || s.oracle_name || '.'
      || (SELECT min(oracle_name) FROM (SELECT oracle_name FROM md_tables WHERE type = 'CONVERTED' AND project_id = pid
            AND schema_name = g.schema_name AND table_name = g.table_name
          UNION ALL SELECT oracle_name FROM md_views WHERE type = 'CONVERTED' AND project_id = pid
            AND schema_name = g.schema_name AND view_name = g.table_name) t)
      || CASE WHEN c.orientation = 'ROW' THEN ' FOR EACH ROW' ELSE '' END
      || coalesce(' WHEN (' || MIGRATION_UTILITIES.rewriteSql(w[1], true, names) || ')', '') || E'\n'
      || regexp_replace(regexp_replace(regexp_replace(POSTGRESQL_TRANSLATE_FUNCTIONS.plsqlBody(fn.definition, names),
           '\m(NEW|OLD)\.', ':\1.', 'gi'), '\s*\mRETURN\s+(NEW|OLD|NULL)\s*;', '', 'gi'),
           'TG_OP\s*=\s*''(INSERT|UPDATE|DELETE)''', '\1ING', 'gi')
    FROM md_triggers c, md_schemas s,
      LATERAL (SELECT regexp_match(c.definition, '\s(BEFORE|AFTER|INSTEAD OF)\s+(.+?)\s+ON\s', 'i') h,
        regexp_match(c.definition, '\sWHEN\s+\((.*)\)\s+EXECUTE\s', 'i') w) x,
      LATERAL (SELECT definition FROM md_functions WHERE type = 'CAPTURED' AND project_id = pid
        AND schema_name = c.function_schema AND function_name = c.function_name ORDER BY id LIMIT 1) fn
   WHERE g.type = 'CONVERTED' AND g.project_id = pid AND c.type = 'CAPTURED' AND c.project_id = pid
     AND c.schema_name = g.schema_name AND c.table_name = g.table_name AND c.trigger_name = g.trigger_name
     AND s.type = 'CONVERTED' AND s.project_id = pid AND s.schema_name = g.schema_name
$$;
