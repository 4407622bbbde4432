#!/bin/sh
# STAND-IN for JBoss' command line client, with the one command the launcher sends:
# jboss-cli.bat --connect command=:shutdown ends the stand-in server (standaloneUAS4Desktop.bat).
home=$(cd "$(dirname "$0")/.." && pwd)
pidfile=$home/standalone/server.pid
if [ "$*" != "--connect command=:shutdown" ]; then
  echo "jboss-cli stand-in: only --connect command=:shutdown is supported" >&2
  exit 1
fi
if [ ! -f "$pidfile" ]; then
  echo "jboss-cli stand-in: no server is running" >&2
  exit 1
fi
kill "$(cat "$pidfile")"
rm -f "$pidfile"
