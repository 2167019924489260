#!/bin/bash
# Start a local ClickHouse 18.16 server by hand (no systemd), for tests.
# Part of stubs/clickhouse/: the local ClickHouse 18.16 server that the tests, .ci/run and the examples use.
#
# Usage: start.sh [RUN_DIR] [HTTP_PORT] [TCP_PORT] [INTERSERVER_PORT]
#   RUN_DIR           folder for data/, log/, the filled config.xml and the pid file; created if missing.
#                     A relative path is taken from the current directory.
#                     Default: run/ next to this script.
#   HTTP_PORT         default 8123
#   TCP_PORT          native protocol port, default 9000
#   INTERSERVER_PORT  default 9009
# Examples (from the project root, with these files in stubs/clickhouse/):
#   stubs/clickhouse/start.sh target/clickhouse                     # 8123 / 9000 / 9009
#   stubs/clickhouse/start.sh target/clickhouse-2 8124 9001 9010    # second instance beside it
# Prints "ready pid=..." once http://127.0.0.1:HTTP_PORT/ping answers "Ok." (about 0.2 s).
# Stop with: stop.sh RUN_DIR. Delete RUN_DIR to start again from empty data.
#
# The server binary is clickhouse-server from PATH, else /usr/sbin/clickhouse-server
# (set CLICKHOUSE_SERVER to use another one).
#
# config.xml next to this script is a template: its @RUN_DIR@, @USERS_XML@, @HTTP_PORT@,
# @TCP_PORT@ and @INTERSERVER_PORT@ placeholders are filled into RUN_DIR/config.xml.
# The server also accepts settings as overrides after "--", e.g.
#   clickhouse-server --config-file=X -- --path=/dir/ --tmp_path=/dir/tmp/ --http_port=18124 \
#     --tcp_port=19001 --interserver_http_port=19010 --logger.log=/dir/ch.log --logger.errorlog=/dir/err.log
set -u
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
RUN_DIR=${1:-$HERE/run}
HTTP_PORT=${2:-8123}
TCP_PORT=${3:-9000}
INTERSERVER_PORT=${4:-9009}
SERVER=${CLICKHOUSE_SERVER:-$(command -v clickhouse-server || echo /usr/sbin/clickhouse-server)}

for p in "$HTTP_PORT" "$TCP_PORT" "$INTERSERVER_PORT"; do
  case $p in ''|*[!0-9]*) echo "not a port number: '$p'" >&2; exit 2;; esac
done
[ -x "$SERVER" ] || { echo "clickhouse-server not found; install it: apt-get install -y clickhouse-server clickhouse-client" >&2; exit 1; }
[ -f "$HERE/config.xml" ] && [ -f "$HERE/users.xml" ] || { echo "config.xml/users.xml missing in $HERE" >&2; exit 1; }

mkdir -p "$RUN_DIR" && RUN_DIR=$(cd "$RUN_DIR" && pwd) || exit 1
PIDFILE=$RUN_DIR/clickhouse-server.pid

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  echo "already running: pid=$(cat "$PIDFILE") run_dir=$RUN_DIR" >&2; exit 1
fi
for p in "$HTTP_PORT" "$TCP_PORT" "$INTERSERVER_PORT"; do
  if (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then
    echo "port $p on 127.0.0.1 is already in use; choose other ports" >&2; exit 1
  fi
done

mkdir -p "$RUN_DIR/data" "$RUN_DIR/log" || exit 1

# Fill the template: XML-escape the paths (& < >), then escape \ | & for the sed replacement.
esc() { printf '%s' "$1" | sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g' -e 's/[\\|&]/\\&/g'; }
sed -e "s|@RUN_DIR@|$(esc "$RUN_DIR")|g" \
    -e "s|@USERS_XML@|$(esc "$HERE/users.xml")|g" \
    -e "s|@HTTP_PORT@|$HTTP_PORT|g" \
    -e "s|@TCP_PORT@|$TCP_PORT|g" \
    -e "s|@INTERSERVER_PORT@|$INTERSERVER_PORT|g" \
    "$HERE/config.xml" > "$RUN_DIR/config.xml" || exit 1

nohup "$SERVER" --config-file="$RUN_DIR/config.xml" < /dev/null > "$RUN_DIR/log/stdout.log" 2>&1 &
PID=$!
echo "$PID" > "$PIDFILE"

for i in $(seq 1 200); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "server exited during start-up; see $RUN_DIR/log/" >&2
    tail -n 5 "$RUN_DIR/log/stdout.log" "$RUN_DIR/log/clickhouse-server.err.log" 2>/dev/null >&2
    rm -f "$PIDFILE"; exit 1
  fi
  if [ "$(curl -s "http://127.0.0.1:$HTTP_PORT/ping")" = "Ok." ]; then
    echo "ready pid=$PID http=$HTTP_PORT tcp=$TCP_PORT interserver=$INTERSERVER_PORT run_dir=$RUN_DIR"
    exit 0
  fi
  sleep 0.1
done
echo "not ready after 20 s (pid $PID still running); see $RUN_DIR/log/; stop it with: $HERE/stop.sh $RUN_DIR" >&2
exit 1
