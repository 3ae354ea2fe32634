#!/usr/bin/env bash
# Makes sure MariaDB (127.0.0.1:3306) and Redis (127.0.0.1:6379) answer, starting them from Debian's
# packages only where they don't, and creates the pp database and its user. Safe to run again.
set -eu

install() { command -v "$1" >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$2"; }; }

if ! mysqladmin -uroot -h127.0.0.1 ping >/dev/null 2>&1; then
    install mariadbd mariadb-server
    service mariadb start >/dev/null 2>&1 || start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    install redis-server redis-server
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
fi
for i in $(seq 30); do
    mysqladmin -uroot -h127.0.0.1 ping >/dev/null 2>&1 && redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break
    sleep 1
done

# Root's statements go through the local socket: a stock Debian MariaDB lets root in only there.
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS pp CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'pp'@'localhost' IDENTIFIED BY 'pp';
CREATE USER IF NOT EXISTS 'pp'@'127.0.0.1' IDENTIFIED BY 'pp';
GRANT ALL ON pp.* TO 'pp'@'localhost';
GRANT ALL ON pp.* TO 'pp'@'127.0.0.1';
SQL
echo "MariaDB and Redis are up; database pp is ready."
