#!/bin/bash
# extract_postgresql_metadata.sh: writes the catalog metadata of PostgreSQL schemas into the files that
# "migrate capture <dir>" loads (CSV with a header line) or, given the two delimiters,
# "migrate capture ext_table <dir>" reads (fields ended by the field delimiter, records by the record
# delimiter, NULL as an empty field). Needs psql.
if [ $# -ne 7 ] && [ $# -ne 9 ]; then
  echo "usage: $0 user password host port database schemas output_dir [field_delimiter record_delimiter]"
  echo "  schemas: comma-separated, e.g. public,sales"
  echo "  e.g. $0 postgres secret localhost 5432 shop public,sales /tmp/meta"
  echo "       $0 postgres secret localhost 5432 shop public,sales /tmp/meta '<EOFD>|<EOFD>' '<EOFD><EORD>'"
  exit 1
fi
export PGPASSWORD=$2
out=$7
field=$8
record=$9
mkdir -p "$out" || exit 1
# One line per file: the file name, then its query. These are the queries of the bridge commands in
# capture/POSTGRESQL_CAPTURE.pls, word for word: change both together. The select list follows the
# stage table's column order and names.
while read -r file query; do
  query=${query//"<SCHEMA_ARRAY>"/"select unnest(string_to_array(:'schemas', ','))"}
  if [ -z "$field" ]; then
    printf '%s\n' "\\o '$out/$file'" "COPY ($query) TO STDOUT WITH (FORMAT csv, HEADER);" |
      psql -X -q -v ON_ERROR_STOP=1 -v schemas="$6" -U "$1" -h "$3" -p "$4" -d "$5" || exit 1
  else
    printf '%s\n' "\\o '$out/$file'" "$query;" |
      psql -X -q -A -t -F "$field" -R "$record" -v ON_ERROR_STOP=1 -v schemas="$6" -U "$1" -h "$3" -p "$4" -d "$5" || exit 1
    # psql separates the records and ends the last with a newline: end it with the record delimiter
    if [ -s "$out/$file" ]; then
      truncate -s -1 "$out/$file" && printf '%s' "$record" >> "$out/$file"
    fi
  fi
  echo "$out/$file"
done <<'QUERIES'
PGSchemas.txt select current_database() as catalog_name, n.nspname as schema_name, host(inet_server_addr()) as host, inet_server_port() as port, current_user as username from pg_namespace n where n.nspname in (<SCHEMA_ARRAY>) order by 2
PGTables.txt select n.nspname as schema_name, c.relname as table_name, (xpath('/row/c/text()', query_to_xml(format('select count(*) as c from %I.%I', n.nspname, c.relname), false, true, '')))[1]::text as num_rows from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2
PGCheckConstraints.txt select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, pg_get_expr(k.conbin, k.conrelid) as check_condition from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace where k.contype = 'c' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3
PGPKConstraints.txt select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, upper(k.contype) as constraint_type, (select string_agg(a.attname, ',' order by x.i) from unnest(k.conkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.conrelid and a.attnum = x.attnum) as column_names from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace where k.contype in ('p', 'u') and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3
PGFKConstraints.txt select n.nspname as schema_name, c.relname as table_name, k.conname as constraint_name, (select string_agg(a.attname, ',' order by x.i) from unnest(k.conkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.conrelid and a.attnum = x.attnum) as column_names, rn.nspname as ref_schema_name, rc.relname as ref_table_name, (select string_agg(a.attname, ',' order by x.i) from unnest(k.confkey) with ordinality x(attnum, i) join pg_attribute a on a.attrelid = k.confrelid and a.attnum = x.attnum) as ref_column_names, case k.confdeltype when 'c' then 'CASCADE' when 'n' then 'SET NULL' when 'd' then 'SET DEFAULT' when 'r' then 'RESTRICT' else 'NO ACTION' end as delete_rule from pg_constraint k join pg_class c on c.oid = k.conrelid join pg_namespace n on n.oid = c.relnamespace join pg_class rc on rc.oid = k.confrelid join pg_namespace rn on rn.oid = rc.relnamespace where k.contype = 'f' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3
PGIndexes.txt select n.nspname as schema_name, c.relname as table_name, ic.relname as index_name, case when i.indisunique then 'Y' else 'N' end as is_unique, (select string_agg(pg_get_indexdef(i.indexrelid, x.k, true), ',' order by x.k) from generate_series(1, i.indnkeyatts) x(k)) as column_names, pg_get_indexdef(i.indexrelid) as definition from pg_index i join pg_class ic on ic.oid = i.indexrelid join pg_class c on c.oid = i.indrelid join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'r' and not exists (select 1 from pg_constraint k where k.conindid = i.indexrelid and k.contype in ('p', 'u', 'x')) and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3
PGSequences.txt select s.schemaname as schema_name, s.sequencename as sequence_name, s.start_value, s.increment_by, s.min_value, s.max_value, s.last_value, case when s.cycle then 'Y' else 'N' end as cycle from pg_sequences s where s.schemaname in (<SCHEMA_ARRAY>) order by 1, 2
PGFunctions.txt select n.nspname as schema_name, p.proname as function_name, case p.prokind when 'p' then 'PROCEDURE' else 'FUNCTION' end as function_kind, nullif(pg_get_function_arguments(p.oid), '') as arguments, pg_get_function_result(p.oid) as return_type, l.lanname as language, pg_get_functiondef(p.oid) as definition from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_language l on l.oid = p.prolang where p.prokind in ('f', 'p') and not exists (select 1 from pg_depend d where d.classid = 'pg_proc'::regclass and d.objid = p.oid and d.deptype = 'e') and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 4
PGTriggers.txt select n.nspname as schema_name, c.relname as table_name, t.tgname as trigger_name, case when t.tgtype & 2 = 2 then 'BEFORE' when t.tgtype & 64 = 64 then 'INSTEAD OF' else 'AFTER' end as action_timing, concat_ws(' OR ', case when t.tgtype & 4 = 4 then 'INSERT' end, case when t.tgtype & 16 = 16 then 'UPDATE' end, case when t.tgtype & 8 = 8 then 'DELETE' end, case when t.tgtype & 32 = 32 then 'TRUNCATE' end) as events, case when t.tgtype & 1 = 1 then 'ROW' else 'STATEMENT' end as orientation, fn.nspname as function_schema, f.proname as function_name, pg_get_triggerdef(t.oid, true) as definition from pg_trigger t join pg_class c on c.oid = t.tgrelid join pg_namespace n on n.oid = c.relnamespace join pg_proc f on f.oid = t.tgfoid join pg_namespace fn on fn.oid = f.pronamespace where not t.tgisinternal and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 3
PGViews.txt select n.nspname as schema_name, c.relname as view_name, btrim(pg_get_viewdef(c.oid, true), ' ;') as definition from pg_class c join pg_namespace n on n.oid = c.relnamespace where c.relkind = 'v' and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2
PGDatatypemaps.txt select n.nspname as schema_name, c.relname as table_name, a.attname as column_name, a.attnum as column_position, format_type(a.atttypid, null) as data_type, case when a.atttypid in ('bpchar'::regtype, 'varchar'::regtype) and a.atttypmod > 0 then a.atttypmod - 4 end as char_length, case when a.atttypid = 'numeric'::regtype and a.atttypmod > 0 then ((a.atttypmod - 4) >> 16) & 65535 end as numeric_precision, case when a.atttypid = 'numeric'::regtype and a.atttypmod > 0 then (a.atttypmod - 4) & 65535 end as numeric_scale, case when a.attnotnull then 'N' else 'Y' end as nullable, pg_get_expr(d.adbin, d.adrelid) as default_value from pg_attribute a join pg_class c on c.oid = a.attrelid join pg_namespace n on n.oid = c.relnamespace left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum where c.relkind = 'r' and a.attnum > 0 and not a.attisdropped and n.nspname in (<SCHEMA_ARRAY>) order by 1, 2, 4
QUERIES
