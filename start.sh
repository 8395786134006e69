#!/usr/bin/env bash
# Starts the stand-in mail gateway (stubs/gateway) and the MIDlet in MicroEmulator against it.
#   ./start.sh              a MicroEmulator window (org.microemu.app.Main); use xvfb-run where there is no display
#   ./start.sh --headless   org.microemu.app.Headless --rms memory --appclassloader system
# The client's host names are mapped to 127.0.0.1 by a JVM hosts file, and the gateway's certificate,
# made by keytool on first start, is the client's trust store. The gateway listens on 443 (run as root).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
RUN=target/run
FS="$RUN/home/.microemulator/filesystem/root1"
mkdir -p "$RUN" "$FS/photos" "$FS/videos"
HOSTS="mail-prod.example"
if [ ! -f "$RUN/gateway.jks" ]; then
    keytool -genkeypair -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$HOSTS" \
        -ext "SAN=dns:$HOSTS" -keystore "$RUN/gateway.jks" -storepass changeit -keypass changeit
    keytool -exportcert -alias gateway -keystore "$RUN/gateway.jks" -storepass changeit -file "$RUN/gateway.crt"
    keytool -importcert -noprompt -alias gateway -file "$RUN/gateway.crt" -keystore "$RUN/trust.jks" -storepass changeit
fi
echo "127.0.0.1 $HOSTS" > "$RUN/hosts"
java -cp "$CP" gateway.MailGateway 443 "$RUN/gateway.jks" changeit stubs/gateway/data.txt stubs/gateway/cds &
GATEWAY=$!
trap 'kill $GATEWAY 2>/dev/null' EXIT INT TERM
JOPTS="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/trust.jks -Djavax.net.ssl.trustStorePassword=changeit"
# FileConnection roots are folders of $HOME/.microemulator/filesystem (root1/ here)
JOPTS="$JOPTS -Duser.home=$PWD/$RUN/home -Dfileconn.dir.photos=file:///root1/photos/ -Dpim.file=$PWD/$RUN/contacts.txt"
ARGS="--impl org.microemu.cldc.file.FileSystem --propertiesjad src/main/jad/MobileClient.jad"
MIDLET=com.oz.mobile.email.application.MobileClient
if [ "$1" = "--headless" ]; then
    java -Djava.awt.headless=true $JOPTS -cp "$CP" org.microemu.app.Headless \
        --rms memory --appclassloader system $ARGS $MIDLET
else
    java $JOPTS -cp "$CP" org.microemu.app.Main --appclassloader system $ARGS $MIDLET
fi
