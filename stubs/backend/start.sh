#!/usr/bin/env bash
# Заглушка бэкенда: запускает server.py в фоне, пока жив процесс Maven, и ждёт, пока он ответит.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p ../../target
pidfile=../../target/stub-backend.pid
if [ -f "$pidfile" ]; then kill "$(cat "$pidfile")" 2>/dev/null || true; sleep 0.5; fi
nohup python3 server.py --parent-pid "${1:-$PPID}" > ../../target/stub-backend.log 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 50); do
    if (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
    sleep 0.2
done
echo "заглушка бэкенда не запустилась:"; cat ../../target/stub-backend.log; exit 1
