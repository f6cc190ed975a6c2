#!/usr/bin/env bash
# Makes the test certificates for the stand-ins in stubs/certs (never committed): a CA, a server
# certificate for localhost, 127.0.0.1 and the AWS-like endpoint name, a client certificate with an
# "RSA PRIVATE KEY" PEM key, a JKS truststore holding the CA and a PKCS12 key store for the login
# stand-in's HTTPS (both with password changeit).
set -euo pipefail
cd "$(dirname "$0")"
AWS_ENDPOINT=stub-ats.iot.ap-northeast-1.amazonaws.com
mkdir -p certs
cd certs
rm -f ./*
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stub Test CA" \
	-keyout ca.key -out ca.crt 2>/dev/null
for name in server client; do
	openssl genrsa -traditional -out "$name.key" 2048 2>/dev/null
	openssl req -new -key "$name.key" -subj "/CN=$name" -out "$name.csr"
done
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1,DNS:%s\n' "$AWS_ENDPOINT" > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
	-extfile server.ext -out server.crt 2>/dev/null
openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 3650 \
	-out client.crt 2>/dev/null
openssl pkcs12 -export -in server.crt -inkey server.key -certfile ca.crt -name server \
	-passout pass:changeit -out server.p12
keytool -importcert -noprompt -alias ca -file ca.crt -keystore truststore.jks \
	-storetype JKS -storepass changeit >/dev/null
chmod 644 ./*
