#!/usr/bin/env bash
# Starts the stand-ins on loopback (making the certificates when missing): the broker (mosquitto),
# the proxy (tinyproxy) and the login stand-in (LoginStub.java). stop.sh stops them.
#   broker: tcp 11883, ws 18080, ssl 8883, wss 443, ssl with client certificate 8884
#   proxy:  18888, user proxy-user, password proxy-pass
#   login:  http 18081, https 18444 (/login-iot secret stub-secret; /iam-login iam-user / iam-pass)
set -euo pipefail
cd "$(dirname "$0")"
[ -f certs/server.p12 ] && [ -f certs/truststore.jks ] || bash certs.sh
mkdir -p run
start() {
	local name=$1; shift
	if [ -f "run/$name.pid" ] && kill -0 "$(cat "run/$name.pid")" 2>/dev/null; then return; fi
	"$@" > "run/$name.log" 2>&1 &
	echo $! > "run/$name.pid"
}
start mosquitto mosquitto -c mosquitto.conf
start tinyproxy tinyproxy -d -c tinyproxy.conf
start login java LoginStub.java
for port in 11883 18080 8883 443 8884 18888 18081 18444; do
	for _ in $(seq 100); do
		(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
		sleep 0.2
	done
	echo "port $port did not open; see stubs/run/*.log" >&2
	exit 1
done
echo "stand-ins running"
