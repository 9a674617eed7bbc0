#!/usr/bin/env bash
# Starts the app in its host (Robolectric) for a person to drive from standard input; see README.
# The quote API and lesson media, https://app.example, are served by stubs/quote_server.py on a
# loopback port that this run points app.example at.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath </dev/null >&2
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/quote_server.py "$port" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until python3 -c "import socket; socket.create_connection(('127.0.0.1', $port), 1)" 2>/dev/null; do sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -Dquote.api="http://127.0.0.1:$port" \
    -cp "target/test-classes:target/classes:$(cat target/host.classpath)" cloud.drarovio.app.Host
