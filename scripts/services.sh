#!/bin/bash
# Makes sure MariaDB (127.0.0.1:3306, root with an empty password) and Redis (127.0.0.1:6379) run.
# Where nothing listens there, installs them from Debian's packages and starts them on loopback (as root).
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
if ! up 3306 || ! up 6379; then
	if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
		apt-get update && apt-get install -y --no-install-recommends mariadb-server redis-server
	fi
fi
if ! up 3306; then
	D=$(mktemp -d)
	mariadb-install-db --no-defaults --datadir=$D --user=root --auth-root-authentication-method=normal >/dev/null
	mariadbd --no-defaults --datadir=$D --user=root --port=3306 --bind-address=127.0.0.1 --socket=$D/my.sock --pid-file=$D/my.pid >$D/err.log 2>&1 &
	for i in $(seq 60); do up 3306 && break; sleep 1; done
	mariadb --socket=$D/my.sock -uroot -e "CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY ''; GRANT ALL ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION; FLUSH PRIVILEGES;"
fi
if ! up 6379; then
	redis-server --port 6379 --bind 127.0.0.1 --save '' --appendonly no --daemonize yes
	for i in $(seq 30); do up 6379 && break; sleep 1; done
fi
