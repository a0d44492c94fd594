#!/usr/bin/env bash
# Stops the mail server stand-in started by start.sh.
set -uo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/target/server.pid"

if [ ! -f "$PIDFILE" ]; then
  echo "mail server not running (no $PIDFILE)"
  exit 0
fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 20); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.25
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "mail server stopped (pid $PID)"
else
  echo "mail server was not running (stale pid $PID)"
fi
rm -f "$PIDFILE"
