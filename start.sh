#!/usr/bin/env bash
# Starts the app under Robolectric with a registration token: ./start.sh <token> [seconds]
# Starts mosquitto on 127.0.0.1:1883 unless something listens there, and the registration backend
# stand-in (stubs/backend) on 127.0.0.1:8080, for as long as the app runs.
set -e
cd "$(dirname "$0")"
bash build/broker.sh
python3 stubs/backend/registration_backend.py 8080 &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppLauncher \
  -Dgateway.token="${1:?usage: ./start.sh <token> [seconds]}" -Dgateway.seconds="${2:-60}" \
  -Dgateway.backend.url=http://127.0.0.1:8080/api/ \
  -Dsurefire.printSummary=false -DtrimStackTrace=true | grep -v '^\[WARNING\]'
