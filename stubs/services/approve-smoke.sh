#!/bin/sh
# Stand-in for the browser of the live sign-in smoke tour (RENTENIX_SMOKE_LOGIN=1): once the tour has
# captured the pending sign-in page, approves the code of the verification.json the client wrote into
# the smoke folder at the stand-in API. Usage: approve-smoke.sh SMOKE_DIR [NAME]
file="$1/verification.json"
for i in $(seq 180); do [ -f "$1/loginpending.png" ] && break; sleep 1; done
uri=$(sed -n 's/.*"uri": *"\([^"]*\)".*/\1/p' "$file" | sed 's/\\u003d/=/g; s/\\u0026/\&/g')
[ -n "$uri" ] || { echo "no verification.json in $1" >&2; exit 1; }
curl -sf -d "${uri#*\?}&name=${2:-Steve}" "${uri%%\?*}" >/dev/null
