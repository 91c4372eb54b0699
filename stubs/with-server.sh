#!/bin/bash
# Runs a command with the stand-in for the app's servers (stubs/server/StubServer.java) up on ports 80 and 443.
# Usage: stubs/with-server.sh <command...>  (from any folder; runs in the repo root, as root for the ports).
# Writes target/stub-server/: classes, server.jks (certificate for alerts-api.example), truststore.jks (the JDK's
# cacerts plus that certificate, password changeit) and server.log. Exits with the command's status.
set -e
cd "$(dirname "$0")/.."
out=target/stub-server
mkdir -p $out/classes
javac -nowarn -d $out/classes stubs/server/*.java

if [ ! -f $out/server.jks ]; then
	rm -f $out/truststore.jks
	keytool -genkeypair -keystore $out/server.jks -storepass changeit -keypass changeit -alias alerts-api \
		-keyalg RSA -keysize 2048 -validity 36500 -dname CN=alerts-api.example -ext san=dns:alerts-api.example
fi
if [ ! -f $out/truststore.jks ]; then
	java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
	cp -L "$java_home/lib/security/cacerts" $out/truststore.jks
	chmod u+w $out/truststore.jks
	keytool -exportcert -rfc -keystore $out/server.jks -storepass changeit -alias alerts-api -file $out/server.crt
	keytool -importcert -noprompt -keystore $out/truststore.jks -storepass changeit -alias alerts-api -file $out/server.crt
fi

java -cp $out/classes StubServer stubs/data $out/server.jks > $out/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT
for i in $(seq 1 100); do
	if grep -q "^stub server listening" $out/server.log && (exec 3<>/dev/tcp/127.0.0.1/80 && exec 4<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
		break
	fi
	if ! kill -0 $server 2>/dev/null || [ $i = 100 ]; then
		echo "stub server did not start on ports 80 and 443; $out/server.log says:" >&2
		cat $out/server.log >&2
		exit 1
	fi
	sleep 0.2
done

set +e
"$@"
status=$?
exit $status
