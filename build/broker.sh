#!/usr/bin/env bash
# MQTT broker for the tests and start.sh: mosquitto on 127.0.0.1:1883, unless something already
# listens there; waits until it listens.
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  conf=$(mktemp)
  printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > "$conf"
  mosquitto -c "$conf" > /tmp/mosquitto.log 2>&1 &
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break; sleep 0.2; done
fi
