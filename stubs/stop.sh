#!/usr/bin/env bash
# Stops the stand-ins that start.sh started.
cd "$(dirname "$0")"
for pid in run/*.pid; do
	[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null
	rm -f "$pid"
done
exit 0
