#!/bin/sh
# STAND-IN for the JBoss server with the suite's web application, which is not rebuilt here; an
# executable shell script despite its name. It writes a short start-up log to
# standalone/log/server.log, a line at a time, ending with the line the launcher waits for, then
# runs until "jboss-cli.bat --connect command=:shutdown" ends it.
home=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$home/standalone/log"
log=$home/standalone/log/server.log
echo $$ > "$home/standalone/server.pid"
for line in "JBoss stand-in starting" "Deploying uas4.war" "Registered web context: /uas4" \
    "Loading data structure" "Initial data structure loaded" "Started"; do
  echo "$(date '+%H:%M:%S,%3N') INFO  [stand-in] $line" >> "$log"
  sleep 0.3
done
# exec keeps the pid that the shutdown reads
exec sleep infinity
