#!/usr/bin/env bash
# STAND-IN run: starts the stand-in gateway (stubs/gateway/PushGateway.java) in place of the outside
# push services, then the pusher (mvn jetty:run, profile "stubs": pcp_config=stubs/config and the
# gateway's trust store) on http://localhost:8080/, and stops the gateway when the pusher stops.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -ntp test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp "target/test-classes:$(cat target/classpath.txt)" gateway.PushGateway stubs &
gateway=$!
trap 'kill $gateway' EXIT
mvn -ntp -Pstubs jetty:run
