#!/usr/bin/env bash
# Starts taldelio with the stand-ins it needs: the backend, the scale at /dev/ttyUSB0 (weights in
# kg go, one a line, into station/scale.in) and the alibi storage's update server; all of them in
# the folder station/ beside stubs/, which git ignores.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
station=$root/station
bash "$root/stubs/station.sh" prepare "$station"
trap 'pkill -P $$' EXIT
python3 "$root/stubs/backend/server.py" &
touch "$station/scale.in"
python3 "$root/stubs/scale/scale.py" < <(tail -n 0 -f "$station/scale.in") &
sleep 1
cd "$station/taldelio"
java -jar "$root/target/taldelio.jar"
