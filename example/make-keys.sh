#!/usr/bin/env bash
# Usage: make-keys.sh DIR OCSP_PORT. Writes test keys to DIR: ca, good and revoked (in index.txt)
# server certificates naming the OCSP responder on 127.0.0.1:OCSP_PORT, client.p12, trust.p12.
set -e
mkdir -p "$1" && cd "$1"
echo "authorityInfoAccess=OCSP;URI:http://127.0.0.1:$2" > aia.cnf
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj /CN=Test-CA 2>/dev/null
t=$(date -u +%y%m%d%H%M%SZ)
: > index.txt
for n in good revoked client; do
  openssl req -newkey rsa:2048 -nodes -keyout $n.key -subj /CN=localhost 2>/dev/null |
    openssl x509 -req -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 -extfile aia.cnf -out $n.pem 2>/dev/null
  s=$(openssl x509 -in $n.pem -noout -serial | cut -d= -f2)
  [ $n = revoked ] && printf 'R\t%s\t%s\t%s\tunknown\t/CN=localhost\n' $t $t $s >> index.txt
  [ $n = good ] && printf 'V\t%s\t\t%s\tunknown\t/CN=localhost\n' $t $s >> index.txt
done
openssl pkcs12 -export -in client.pem -inkey client.key -out client.p12 -passout pass:changeit
rm -f trust.p12
keytool -importcert -noprompt -alias ca -file ca.pem -keystore trust.p12 -storepass changeit >/dev/null
