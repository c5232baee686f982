#!/bin/sh
# Stand-in update server content: makes the update archive (the stand-in updater program) and the
# update list announcing version 1.8.0, signed SHA1withRSA with the stand-in signing key.
#   stubs/update/signing-key.pem  private key, made for the stand-in; stays here, out of the product
#   src/main/resources/garvivel.crt  its certificate, which the updater checks archives against
# Run from the repository root: sh stubs/update/make-update.sh [new-key]
set -e
cd "$(dirname "$0")"
if [ "$1" = new-key ] || [ ! -f signing-key.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -keyout signing-key.pem -out ../../src/main/resources/garvivel.crt \
    -days 3650 -subj "/CN=Update stand-in"
fi
rm -f update.zip && zip -q -X update.zip livemark-updater
sig=$(openssl dgst -sha1 -sign signing-key.pem update.zip | base64 -w 0)
cat > update.plist <<PLIST
<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
<dict>
	<key>lastMinor</key>
	<integer>67584</integer>
	<key>archiveURL</key>
	<string>update.zip</string>
	<key>signature.rsa</key>
	<data>$sig</data>
</dict>
</plist>
PLIST
t=../../src/test/resources/com/app/client/product/update
mkdir -p $t && cp update.plist update.zip $t/
