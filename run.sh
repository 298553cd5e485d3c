#!/usr/bin/env bash
# Starts the hub stand-in (unless a hub already answers at HUB) and the app in Robolectric:
# prints what the launch screen shows and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
HUB="${HUB:-127.0.0.1:2000}"
mkdir -p target
alive() { python3 -c "import sys, urllib.request; sys.exit(b'success' not in urllib.request.urlopen('http://$HUB/getserveralive', timeout=2).read())" 2>/dev/null; }
if ! alive; then
  python3 stubs/hub/hub.py --port "${HUB##*:}" 2>target/hub.log &
  trap 'kill $!' EXIT
  for _ in $(seq 50); do alive && break; sleep 0.2; done
fi
mvn -B -q test -Dtest=RunApp -Dhub="$HUB" -Dsurefire.failIfNoSpecifiedTests=false
