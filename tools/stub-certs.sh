#!/usr/bin/env bash
# Build step for the chan sites' stand-in server (stubs/chanserver): run by Maven at generate-test-resources.
# Makes target/stub-server/keystore.p12 (its key, with every chan host the app calls in the SAN list; the test
# JVM also trusts it as its trust store), cert.pem (the same certificate, for curl) and hosts (for
# -Djdk.net.hosts.file: every such host name -> 127.0.0.1). Argument: the keystore password.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$base/target/stub-server
pass=${1:-stub-keystore}
hosts="a.4cdn.org i.4cdn.org s.4cdn.org sys.4chan.org 8ch.net media.8ch.net sys.8ch.net api.420chan.org
boards.420chan.org lainchan.org wizchan.org samachan.org"
mkdir -p "$out"
if [ ! -f "$out/keystore.p12" ] || [ "$0" -nt "$out/keystore.p12" ]; then
    rm -f "$out/keystore.p12"
    san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
    keytool -genkeypair -alias chanserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=chan stand-in" \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$out/keystore.p12" -storepass "$pass" -keypass "$pass" \
        2>/dev/null
    keytool -exportcert -rfc -alias chanserver -keystore "$out/keystore.p12" -storepass "$pass" -file "$out/cert.pem"
fi
{ echo "127.0.0.1 localhost $(hostname)"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
