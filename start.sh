#!/usr/bin/env bash
# Starts the app under Robolectric with a registration token: ./start.sh <token> [seconds]
# Starts mosquitto on 127.0.0.1:1883 unless something listens there, and the registration backend
# stand-in (stubs/backend) on 127.0.0.1:8080, for as long as the app runs.
set -e
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > /tmp/gateway-mosquitto.conf
  mosquitto -c /tmp/gateway-mosquitto.conf > /tmp/gateway-mosquitto.log 2>&1 &
fi
python3 stubs/backend/registration_backend.py 8080 &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppLauncher \
  -Dgateway.token="${1:?usage: ./start.sh <token> [seconds]}" -Dgateway.seconds="${2:-60}" \
  -Dgateway.backend.url=http://127.0.0.1:8080/api/ \
  -Dsurefire.printSummary=false -DtrimStackTrace=true | grep -v '^\[WARNING\]'
