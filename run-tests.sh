#!/usr/bin/env bash
# Builds the project and runs its tests against a throwaway PostgreSQL server on port 54329 or $PGTEST_PORT (the
# source and target databases), started here and stopped at the end. Arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
BIN=$(pg_config --bindir 2>/dev/null || ls -d /usr/lib/postgresql/*/bin | tail -1)
export PGTEST_PORT=${PGTEST_PORT:-54329}
DATA=$(mktemp -d /tmp/migrate-test-pg.XXXXXX)
chmod 755 "$DATA"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$DATA"
echo postgres > "$DATA/pw" && chmod 644 "$DATA/pw"
as_pg "$BIN/initdb" -D "$DATA/db" -U postgres --pwfile="$DATA/pw" --auth-local=trust --auth-host=scram-sha-256 >/dev/null
as_pg "$BIN/pg_ctl" -D "$DATA/db" -o "-p $PGTEST_PORT -k $DATA -c listen_addresses=localhost" -l "$DATA/log" -w start >/dev/null
trap 'as_pg "$BIN/pg_ctl" -D "$DATA/db" -m fast stop >/dev/null; rm -rf "$DATA"' EXIT
mvn -B test "$@"
