#!/usr/bin/env bash
# Starts or stops the XMPP server stand-in (Debian's prosody with stubs/prosody/prosody.cfg.lua).
#   prosody.sh start   starts it on 127.0.0.1:$SDK_XMPP_PORT (a free port if unset), waits until the
#                      port answers and prints "SDK_XMPP_PORT=<port>"
#   prosody.sh stop    stops the instance started from the same $SDK_PROSODY_RUN
# $SDK_PROSODY_RUN (default /tmp/sdk-prosody-<uid>-<port>) holds data, log and pid.
set -euo pipefail
dir="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

free_port() {
    python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1]); s.close()'
}

case "${1:-}" in
start)
    export SDK_XMPP_PORT="${SDK_XMPP_PORT:-$(free_port)}"
    export SDK_PROSODY_RUN="${SDK_PROSODY_RUN:-/tmp/sdk-prosody-$(id -u)-$SDK_XMPP_PORT}"
    export SDK_PROSODY_DIR="$dir"
    export SDK_XMPP_DOMAIN="${SDK_XMPP_DOMAIN:-localhost}"
    mkdir -p "$SDK_PROSODY_RUN/data" "$SDK_PROSODY_RUN/certs"
    prosody --config "$dir/prosody.cfg.lua" -F >"$SDK_PROSODY_RUN/stdout.log" 2>&1 &
    echo $! >"$SDK_PROSODY_RUN/server.pid"
    for _ in $(seq 1 100); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$SDK_XMPP_PORT") 2>/dev/null; then
            echo "SDK_XMPP_PORT=$SDK_XMPP_PORT"
            echo "SDK_PROSODY_RUN=$SDK_PROSODY_RUN"
            exit 0
        fi
        if ! kill -0 "$(cat "$SDK_PROSODY_RUN/server.pid")" 2>/dev/null; then
            cat "$SDK_PROSODY_RUN/stdout.log" >&2
            echo "prosody did not start" >&2
            exit 1
        fi
        sleep 0.1
    done
    echo "prosody did not open port $SDK_XMPP_PORT" >&2
    kill "$(cat "$SDK_PROSODY_RUN/server.pid")" 2>/dev/null || true
    exit 1
    ;;
stop)
    : "${SDK_PROSODY_RUN:?set SDK_PROSODY_RUN to the folder printed by start}"
    pidfile="$SDK_PROSODY_RUN/server.pid"
    if [ -f "$pidfile" ]; then
        pid="$(cat "$pidfile")"
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        kill -9 "$pid" 2>/dev/null || true
        rm -f "$pidfile"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
