#!/usr/bin/env bash
# Starts the mail server stand-in (MailServer.java) on https://localhost:8443/ in the background.
# Makes stubs/server/target/, and when missing a self-signed certificate for localhost
# (server.p12) and a truststore holding it (truststore.p12) for the tests' JVM
# (-Djavax.net.ssl.trustStore). Runnable from any directory.
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
TARGET="$DIR/target"
PORT="${MAIL_SERVER_PORT:-8443}"
PASS=changeit
mkdir -p "$TARGET"

if [ -f "$TARGET/server.pid" ] && kill -0 "$(cat "$TARGET/server.pid")" 2>/dev/null; then
  echo "mail server already running (pid $(cat "$TARGET/server.pid"))"
  exit 0
fi

if [ ! -f "$TARGET/server.p12" ]; then
  rm -f "$TARGET/truststore.p12" "$TARGET/server.crt"
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$TARGET/server.p12" -storepass "$PASS" -keypass "$PASS"
fi
if [ ! -f "$TARGET/truststore.p12" ]; then
  keytool -exportcert -alias localhost -keystore "$TARGET/server.p12" -storetype PKCS12 \
    -storepass "$PASS" -file "$TARGET/server.crt"
  keytool -importcert -noprompt -alias localhost -file "$TARGET/server.crt" \
    -storetype PKCS12 -keystore "$TARGET/truststore.p12" -storepass "$PASS"
fi

nohup java "$DIR/MailServer.java" "$PORT" "$TARGET/server.p12" "$PASS" >"$TARGET/server.log" 2>&1 &
PID=$!
echo "$PID" >"$TARGET/server.pid"

for _ in $(seq 1 60); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "mail server exited; see $TARGET/server.log" >&2
    tail -n 20 "$TARGET/server.log" >&2 || true
    rm -f "$TARGET/server.pid"
    exit 1
  fi
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "mail server running on https://localhost:$PORT/ (pid $PID, log $TARGET/server.log)"
    exit 0
  fi
  sleep 0.5
done
echo "mail server did not answer on port $PORT within 30 s; see $TARGET/server.log" >&2
kill "$PID" 2>/dev/null || true
rm -f "$TARGET/server.pid"
exit 1
