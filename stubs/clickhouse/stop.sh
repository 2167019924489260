#!/bin/bash
# Stop a server started by start.sh.
# Part of stubs/clickhouse/: the local ClickHouse 18.16 server that the tests, .ci/run and the examples use.
#
# Usage: stop.sh [RUN_DIR]     (the same RUN_DIR as given to start.sh; default run/ next to this script)
# Sends SIGTERM only to the PID recorded in RUN_DIR/clickhouse-server.pid, and only after checking
# that this PID is a clickhouse-server reading RUN_DIR/config.xml. Waits up to 30 s (it normally
# exits in about 2 s). Data stays in RUN_DIR; delete the folder to reset.
set -u
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN_DIR=${1:-$HERE/run}
[ -d "$RUN_DIR" ] || { echo "no run dir: $RUN_DIR" >&2; exit 1; }
RUN_DIR=$(cd "$RUN_DIR" && pwd)
PIDFILE=$RUN_DIR/clickhouse-server.pid
[ -f "$PIDFILE" ] || { echo "no pid file $PIDFILE (not running?)" >&2; exit 1; }
P=$(cat "$PIDFILE")
case $P in ''|*[!0-9]*) echo "bad pid file $PIDFILE" >&2; exit 1;; esac

if ! kill -0 "$P" 2>/dev/null; then
  echo "pid $P is not running; removing the stale pid file"; rm -f "$PIDFILE"; exit 0
fi
if ! ps -ww -o args= -p "$P" | grep -qF -- "--config-file=$RUN_DIR/config.xml"; then
  echo "pid $P is not the clickhouse-server of $RUN_DIR; not killing it" >&2; exit 1
fi

kill -TERM "$P"
for i in $(seq 1 300); do
  kill -0 "$P" 2>/dev/null || { echo "stopped pid=$P"; rm -f "$PIDFILE"; exit 0; }
  sleep 0.1
done
echo "still running after 30 s; to force it: kill -KILL $P" >&2
exit 1
