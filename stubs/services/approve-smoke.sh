#!/bin/sh
# Stand-in for the browser of the live sign-in smoke tour (RENTENIX_SMOKE_LOGIN=1): once the tour has
# shown the pending sign-in page, approves the code of the verification.json the client wrote into
# the smoke folder at the stand-in API. Usage: approve-smoke.sh SMOKE_DIR [NAME]
file="$1/verification.json"
for i in $(seq 180); do [ -f "$1/loginpending.png" ] && break; sleep 1; done
# The tour holds the pending page for about 35 ticks after capturing it and needs its code until it
# leaves; approved sooner, it waits there for good. From login.png to loginpending.png took at least
# 100 ticks, so that long again has passed them.
sleep $(( $(stat -c %Y "$1/loginpending.png") - $(stat -c %Y "$1/login.png") + 1 ))
uri=$(sed -n 's/.*"uri": *"\([^"]*\)".*/\1/p' "$file" | sed 's/\\u003d/=/g; s/\\u0026/\&/g')
[ -n "$uri" ] || { echo "no verification.json in $1" >&2; exit 1; }
curl -sf -d "${uri#*\?}&name=${2:-Steve}" "${uri%%\?*}" >/dev/null
