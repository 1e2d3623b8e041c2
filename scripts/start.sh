#!/usr/bin/env bash
# Starts ChiyoCast as Android would (under Robolectric) against the stand-in of the vendor's service:
# the stand-in runs by itself on 127.0.0.1:$PORT (default 8765), then the app opens, signs in with a
# seeded account (ACCOUNT=user:password, default alice:alice-pass), prints what each screen shows and
# saves target/screen-*.png.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
ACCOUNT=${ACCOUNT:-alice:alice-pass}
bash scripts/prepare.sh
mvn -q -B -ntp test-compile
mvn -q -B -ntp exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.backend.StandInBackendKt \
  -Dexec.args="$PORT" > target/standin.log 2>&1 &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null || true' EXIT
for _ in $(seq 120); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.5
done
mvn -q -B -ntp surefire:test -Dtest=AppStart -Dchiyocast.account="$ACCOUNT" \
  -Dchiyocast.api_base_url="http://127.0.0.1:$PORT/api" \
  -Dchiyocast.oauth_base_url="http://127.0.0.1:$PORT/oauth" \
  -Dchiyocast.stream_base_url="http://127.0.0.1:$PORT/stream" \
  -Dchiyocast.websocket_url="ws://127.0.0.1:$PORT/api/ws"
