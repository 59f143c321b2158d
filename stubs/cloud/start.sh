#!/bin/sh
# Local cloud for runs and tests: Debian's Apache over HTTPS on 127.0.0.1:443 serving
#  - WebDAV (mod_dav) with Basic auth at https://localhost/remote.php/webdav/ (user cosmos, password cosmos),
#  - stand-ins for the folder share API (ocs.py), the link shortener (yourls.py) and the SMS gateway (sms.py).
# It writes a hosts file that maps the fixed host names to 127.0.0.1 for the JVM (-Djdk.net.hosts.file) and a trust
# store holding its self-signed certificate (-Djavax.net.ssl.trustStore, password changeit).
# Needs: apt-get install apache2 openssl default-jre-headless (keytool). Usage: sh stubs/cloud/start.sh [dir]
set -e
D="${1:-${COSMOS_CLOUD:-/tmp/cosmos-cloud}}"
S="$(cd "$(dirname "$0")" && pwd)"
[ -f "$D/run/httpd.pid" ] && kill "$(cat "$D/run/httpd.pid")" 2>/dev/null && sleep 1 || true
mkdir -p "$D/webdav" "$D/data" "$D/run" "$D/cgi"
cp "$S"/ocs.py "$S"/yourls.py "$S"/sms.py "$D/cgi/" && chmod 755 "$D"/cgi/*.py
if [ ! -f "$D/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:shortlink.example,DNS:rest.nexmo.com" \
    -keyout "$D/key.pem" -out "$D/cert.pem" 2>/dev/null
  rm -f "$D/truststore.p12"
  keytool -importcert -noprompt -alias cosmos-cloud -file "$D/cert.pem" -keystore "$D/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
htpasswd -bc "$D/htpasswd" cosmos cosmos 2>/dev/null
printf '127.0.0.1 localhost shortlink.example rest.nexmo.com\n' > "$D/hosts"
chown -R www-data:www-data "$D/webdav" "$D/data" "$D/run"
sed "s#@DIR@#$D#g" "$S/httpd.conf" > "$D/httpd.conf"
apache2 -f "$D/httpd.conf" -k start
for i in 1 2 3 4 5 6 7 8 9 10; do
  curl -s -o /dev/null --cacert "$D/cert.pem" -u cosmos:cosmos https://localhost/remote.php/webdav/ && break
  sleep 0.5
done
echo "local cloud up in $D"
