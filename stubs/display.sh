#!/usr/bin/env bash
# Starts the STAND-IN display: a socat pty pair, one end at the path that Port
# names in jpos.xml, and stubs/CustomerDisplay.java on the other end.
# Usage: stubs/display.sh [20-byte ID]
cd "$(dirname "$0")/.." || exit 1
port=$(sed -n 's/.*name="Port"[^>]*value="\([^"]*\)".*/\1/p' jpos.xml)
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port.display" &
trap 'kill $! 2>/dev/null' EXIT
while [ ! -e "$port.display" ]; do sleep 0.1; done
java stubs/CustomerDisplay.java "$port.display" "$@"
