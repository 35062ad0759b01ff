#!/bin/sh
# Makes the TLS files for the SOAP service stand-in in folder $1 (default target/standin): keystore.p12
# (its key, for soap-server.example and localhost) and truststore.p12 (its certificate); password changeit.
set -e
d=${1:-target/standin}
mkdir -p "$d"
rm -f "$d/keystore.p12" "$d/truststore.p12" "$d/standin.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=soap-server.example \
  -ext SAN=dns:soap-server.example,dns:localhost -storetype PKCS12 -keystore "$d/keystore.p12" -storepass changeit
keytool -exportcert -alias standin -keystore "$d/keystore.p12" -storepass changeit -file "$d/standin.cer"
keytool -importcert -noprompt -alias standin -file "$d/standin.cer" -storetype PKCS12 \
  -keystore "$d/truststore.p12" -storepass changeit
