#!/usr/bin/env bash
# Runs a command with the stand-in servers up, then stops them:
#   bash stubs/with-servers.sh mvn -B test
# Started here: the XMPP server (stubs/prosody). Its port reaches the command as $SDK_XMPP_PORT.
set -euo pipefail
stubs="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

eval "$(bash "$stubs/prosody/prosody.sh" start | sed 's/^/export /')"
trap 'bash "$stubs/prosody/prosody.sh" stop' EXIT

"$@"
