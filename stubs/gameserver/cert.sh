#!/bin/bash
# Makes the self-signed certificate of the stand-in game server (gameserver.GameServer) at build
# time: one PKCS12 file used both as the server's key store and as the client trust store
# (-Djavax.net.ssl.trustStore). Its DNS names are the *.example hosts listed in the hosts file.
# Kept while it is newer than the hosts file.
# Usage: cert.sh <hosts file> <p12 file>
set -e
hosts="$1"; p12="$2"
[ "$p12" -nt "$hosts" ] && exit 0
rm -f "$p12"; mkdir -p "$(dirname "$p12")"
san=$(awk '!/^#/ && $2 ~ /\.example$/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' "$hosts")
out=$(keytool -genkeypair -keystore "$p12" -storetype PKCS12 -storepass gameserver -alias gameserver \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example -ext "SAN=$san" -noprompt 2>&1) || { echo "$out" >&2; exit 1; }
