#!/bin/bash
# Starts the example: the host's part (example/), over the data sources of application.yml.
# Usage: scripts/example.sh [SQL_FILE]   (default example/orders.sql)
set -e
cd "$(dirname "$0")/.."
bash scripts/services.sh
mariadb -h127.0.0.1 -uroot -e "CREATE DATABASE IF NOT EXISTS erp; CREATE DATABASE IF NOT EXISTS erp1; CREATE DATABASE IF NOT EXISTS erp2"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Dcom.atomikos.icatch.log_base_dir=target/atomikos -cp "target/classes:$(cat target/classpath.txt)" \
	com.vellelia.yes.example.Start "${1:-example/orders.sql}" example/solution
