#!/usr/bin/env bash
# Starts the video cloud API replacement and the media server's start on a clip:
#   stubs/run.sh <clip.flv> <clip media playlist .m3u8> [entry file, default stubs/entry.properties]
set -euo pipefail
flv=$(realpath "$1"); playlist=$(realpath "$2"); entry=$(realpath "${3:-stubs/entry.properties}")
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath=target/classes:$(cat target/classpath.txt)
port=$(sed -n 's/^wowzaVideoApiHostName=localhost:\([0-9]*\)$/\1/p' stubs/server.properties)
token=$(sed -n 's/^wowzaVideoApiToken=//p' stubs/server.properties)
java -cp "$classpath" videocloud.VideoCloudServer "$port" "$token" &
trap 'kill $!' EXIT
sleep 2
java -Djavax.net.ssl.trustStore=stubs/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit \
	-cp "$classpath" mediaserver.MediaServerStart stubs/server.properties "$entry" "$flv" "$playlist"
