-- MIGRATION_UTILITIES: helpers that convert and translate share. Written in PL/pgSQL for the target
-- stand-in: the package is the schema MIGRATION_UTILITIES holding its functions; the repository
-- tables live in the connected user's schema.
CREATE SCHEMA IF NOT EXISTS MIGRATION_UTILITIES;

-- Valid Oracle names for source names given in priority order within one scope: upper case,
-- letters, digits, _ and $ only, starting with a letter, at most 128 characters, reserved words
-- suffixed with _, and clashes made unique with _2, _3 ... (the earlier name keeps its name).
CREATE OR REPLACE FUNCTION MIGRATION_UTILITIES.oracleNames(names text[]) RETURNS text[] LANGUAGE plpgsql AS $$
DECLARE n text; c text; k int; taken text[] := '{}';
BEGIN
  FOREACH n IN ARRAY names LOOP
    n := regexp_replace(upper(n), '[^A-Z0-9_$]', '_', 'g');
    IF n !~ '^[A-Z]' THEN n := 'X' || n; END IF;
    n := left(n, 128);
    IF EXISTS (SELECT 1 FROM md_reserved_words WHERE keyword = n) THEN n := n || '_'; END IF;
    c := n;
    k := 1;
    WHILE c = ANY (taken) LOOP
      k := k + 1;
      c := left(n, 127 - length(k::text)) || '_' || k;
    END LOOP;
    taken := taken || c;
  END LOOP;
  RETURN taken;
END $$;

-- The Oracle column type for a source type, read from md_datatype_map; NULL when the map does not
-- hold it. Takes information_schema spellings, format_type spellings ('character varying(20)',
-- 'timestamp(3) without time zone') and the short ones (int4, varchar ...). use_length: the type
-- takes (n CHAR), CLOB past the limit or without a length; use_precision: NUMBER(p,s), or the
-- precision put in place of the mapped one (TIMESTAMP(6)).
CREATE OR REPLACE FUNCTION MIGRATION_UTILITIES.oracleType(source_type text, len int, p int, s int) RETURNS text
LANGUAGE plpgsql AS $$
DECLARE m md_datatype_map; args text[] := regexp_match(source_type, '\(\s*(\d+)\s*(?:,\s*(\d+)\s*)?\)');
BEGIN
  SELECT * INTO m FROM md_datatype_map
   WHERE md_datatype_map.source_type = regexp_replace(lower(trim(oracleType.source_type)), '\s*\(.*?\)', '');
  len := coalesce(len, args[1]::int);
  p := coalesce(p, args[1]::int);
  s := coalesce(s, args[2]::int);
  RETURN CASE
    WHEN m.use_length = 'Y' THEN
      CASE WHEN len IS NULL OR len > CASE m.oracle_type WHEN 'CHAR' THEN 2000 ELSE 4000 END THEN 'CLOB'
           ELSE m.oracle_type || '(' || len || ' CHAR)' END
    WHEN m.use_precision = 'Y' AND p <= 38 THEN
      CASE WHEN m.oracle_type LIKE '%(%' THEN regexp_replace(m.oracle_type, '\d+', p::text)
           ELSE m.oracle_type || '(' || p || ',' || coalesce(s, 0) || ')' END
    ELSE m.oracle_type END;
END $$;

-- Source names -> Oracle names for rewriteSql: the quoted form "name" of every converted schema,
-- table, view and column of the project (of one table when tab is given), and the bare form of
-- those that change by more than case and that PostgreSQL leaves unquoted; only names that map to
-- one Oracle name.
CREATE OR REPLACE FUNCTION MIGRATION_UTILITIES.nameMap(pid int, sch text, tab text) RETURNS jsonb LANGUAGE sql AS $$
  WITH n(name, o) AS (
    SELECT column_name, oracle_name FROM md_columns
     WHERE type = 'CONVERTED' AND project_id = pid AND (tab IS NULL OR (schema_name = sch AND table_name = tab))
    UNION SELECT schema_name, oracle_name FROM md_schemas WHERE type = 'CONVERTED' AND project_id = pid AND tab IS NULL
    UNION SELECT table_name, oracle_name FROM md_tables WHERE type = 'CONVERTED' AND project_id = pid AND tab IS NULL
    UNION SELECT view_name, oracle_name FROM md_views WHERE type = 'CONVERTED' AND project_id = pid AND tab IS NULL),
  k(k, o) AS (SELECT '"' || name || '"', o FROM n
    UNION SELECT name, o FROM n WHERE o <> upper(name) AND quote_ident(name) = name)
  SELECT coalesce(jsonb_object_agg(k, o), '{}') FROM (SELECT k, min(o) o FROM k GROUP BY k HAVING count(DISTINCT o) = 1) x
$$;

-- Rewrites PostgreSQL expression or query text so that it runs on Oracle and on PostgreSQL:
-- names by the name map (not in string literals, not as type or function names), x = ANY (ARRAY[..])
-- -> x IN (..), ~~ -> LIKE, now() -> CURRENT_TIMESTAMP, true/false -> 1/0 (not after IS [NOT]),
-- LIMIT/OFFSET -> OFFSET n ROWS FETCH FIRST n ROWS ONLY, and x::type -> CAST(x AS type) with a type
-- both take (casts = true) or x (casts = false; also for string literals cast to text). Everything
-- else is kept.
CREATE OR REPLACE FUNCTION MIGRATION_UTILITIES.rewriteSql(txt text, casts boolean, names jsonb) RETURNS text
LANGUAGE plpgsql AS $$
DECLARE
  lit constant text := $r$'(?:[^']|'')*'$r$;
  lits text[] := ARRAY(SELECT m[1] FROM regexp_matches(txt, '(' || lit || ')', 'g') m);
  ty text[]; ct text; op text; i int; j int; d int; c text;
BEGIN
  IF coalesce(txt, '') = '' THEN RETURN txt; END IF;
  -- string literals become placeholders \x01n\x02 until the end
  SELECT string_agg(p || CASE WHEN o <= cardinality(lits) THEN chr(1) || o || chr(2) ELSE '' END, '' ORDER BY o)
    INTO txt FROM regexp_split_to_table(txt, lit) WITH ORDINALITY s(p, o);
  SELECT string_agg(coalesce(names ->> t, t), '' ORDER BY o) INTO txt
    FROM regexp_matches(txt, '"[^"]*"|::\s*[A-Za-z_][\w$]*|[A-Za-z_][\w$]*(?:\s*\()?|[^"A-Za-z_:]+|:|"', 'g')
         WITH ORDINALITY m(a, o), LATERAL (SELECT a[1] t) x;
  txt := regexp_replace(txt, '=\s*ANY\s*\(\s*\(?ARRAY\[([^]]*)\]\)?(::[\w ]+\[\])?\s*\)', 'IN (\1)', 'gi');
  txt := regexp_replace(txt, '<>\s*ALL\s*\(\s*\(?ARRAY\[([^]]*)\]\)?(::[\w ]+\[\])?\s*\)', 'NOT IN (\1)', 'gi');
  txt := regexp_replace(regexp_replace(txt, '!~~(?!\*)', 'NOT LIKE', 'g'), '~~(?!\*)', 'LIKE', 'g');
  txt := regexp_replace(txt, '\mnow\(\)', 'CURRENT_TIMESTAMP', 'gi');
  txt := regexp_replace(txt, '(?<!\mIS\s)(?<!\mNOT\s)\mtrue\M', '1', 'gi');
  txt := regexp_replace(txt, '(?<!\mIS\s)(?<!\mNOT\s)\mfalse\M', '0', 'gi');
  txt := regexp_replace(txt, '\mLIMIT\s+(\w+)\s+OFFSET\s+(\w+)', 'OFFSET \2 ROWS FETCH FIRST \1 ROWS ONLY', 'gi');
  txt := regexp_replace(txt, '\mOFFSET\s+(\w+)\M(?!\s+ROWS)', 'OFFSET \1 ROWS', 'gi');
  txt := regexp_replace(txt, '\mLIMIT\s+(\w+)', 'FETCH FIRST \1 ROWS ONLY', 'gi');
  LOOP
    i := strpos(txt, '::');
    EXIT WHEN i = 0;
    ty := regexp_match(substr(txt, i + 2), '^(\s*("?[a-z_][\w$]*"?(?:\."?[a-z_][\w$]*"?)?(?:\s+(?:varying|precision))?'
      || '(?:\s*\(\s*\d+\s*(?:,\s*\d+\s*)?\))?(?:\s+with(?:out)?\s+time\s+zone)?(?:\[\])*))', 'i');
    -- the operand: a balanced (...) or [...] group with the name before it, or a name/literal/number
    j := i;
    d := 0;
    LOOP
      j := j - 1;
      EXIT WHEN j < 1;
      c := substr(txt, j, 1);
      IF c IN (')', ']') THEN d := d + 1;
      ELSIF c IN ('(', '[') THEN d := d - 1; EXIT WHEN d < 0;
      ELSIF d = 0 AND c !~ '[\w$."\x01\x02]' THEN EXIT;
      END IF;
    END LOOP;
    op := substr(txt, j + 1, i - j - 1);
    ct := MIGRATION_UTILITIES.oracleType(ty[2], NULL, NULL, NULL);
    IF NOT casts OR op = '' OR ty IS NULL OR (op ~ '^\x01\d+\x02$' AND ct ~ '^(CLOB|VARCHAR2)') THEN
      txt := left(txt, i - 1) || substr(txt, i + 2 + coalesce(length(ty[1]), 0));
    ELSE
      -- the Oracle type in a form PostgreSQL takes too (the stand-in runs views)
      ct := regexp_replace(regexp_replace(replace(replace(replace(replace(replace(ct, 'VARCHAR2', 'VARCHAR'),
              'NUMBER', 'NUMERIC'), 'BINARY_FLOAT', 'REAL'), 'BINARY_DOUBLE', 'DOUBLE PRECISION'), 'CLOB', 'VARCHAR(4000)'),
              ' (CHAR|BYTE)\)', ')'), 'DAY\(\d+\)', 'DAY');
      txt := left(txt, j) || 'CAST(' || op || ' AS ' || coalesce(ct, trim(ty[2])) || ')' || substr(txt, i + 2 + length(ty[1]));
    END IF;
  END LOOP;
  FOR i IN 1 .. cardinality(lits) LOOP
    txt := replace(txt, chr(1) || i || chr(2), lits[i]);
  END LOOP;
  RETURN txt;
END $$;
