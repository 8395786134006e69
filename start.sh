#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator: ./start.sh (a window) or ./start.sh --headless
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
MIDLET=com.oz.mobile.email.application.MobileClient
if [ "$1" = "--headless" ]; then
    exec java -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless \
        --rms memory --appclassloader system "$MIDLET"
fi
exec java -cp "$CP" org.microemu.app.Main --appclassloader system "$MIDLET"
