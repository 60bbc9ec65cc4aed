#!/usr/bin/env bash
# Starts DC Scissors in MicroEmulator's phone window with the app properties of dcscissors.jad,
# the leader-board stand-in on 127.0.0.1:8765 and the sms:// stand-in (messages go to sms-outbox.txt).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
m=~/.m2/repository/org/microemu
cp="target/test-classes:$m/microemulator/2.0.4/microemulator-2.0.4.jar:$m/microemu-jsr-120/2.0.3/microemu-jsr-120-2.0.3.jar"
java -cp target/test-classes LeaderboardServer 8765 &
server=$!
trap 'kill $server' EXIT
java -Dsms.outbox=sms-outbox.txt -cp "$cp" org.microemu.app.Main --appclasspath target/dcscissors.jar AppHost --propertiesjad dcscissors.jad
