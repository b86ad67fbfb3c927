#!/bin/bash
# The start (README, "Start"): the platform stand-in in the foreground on 127.0.0.1:PORT (type
# `<msgId hex> <body hex>` lines to send the terminal platform commands) and the app under
# Robolectric (StartLauncher) in the background, both printing their logs here. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-7611}
mvn -q -B test-compile
mvn -q -B surefire:test -Dtest=StartLauncher -Djt808.port="$port" -Drobolectric.logging=stdout &
app=$!
trap 'kill $app 2>/dev/null; pkill -f "jt808.port=$port" 2>/dev/null || true' EXIT
java -cp target/classes platform.PlatformServer "$port"
