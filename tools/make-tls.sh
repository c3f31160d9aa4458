# Test and start setting: a key pair for the servers' host names, a trust store holding its
# certificate, and a hosts file that points those names at this machine (loopback).
set -eu; keytool="$1"; out="$2"; ip="${3:-127.0.0.1}"; rm -rf "$out"; mkdir -p "$out"
hosts="mpos.example mpos.gateway.example api.upay.example"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:$ip
"$keytool" -genkeypair -alias upay -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=mpos.example -ext "SAN=$san" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt 2>/dev/null
"$keytool" -exportcert -alias upay -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -file "$out/upay.cer" 2>/dev/null
"$keytool" -importcert -alias upay -file "$out/upay.cer" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit -noprompt 2>/dev/null
{ for h in $hosts; do echo "$ip $h"; done; echo "127.0.0.1 localhost"; echo "::1 localhost"; } > "$out/hosts"
