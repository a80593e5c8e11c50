#!/usr/bin/env bash
# Stand-in for the crawler's Oracle repository database: installs MariaDB (Debian's mariadb-server)
# when it is missing, starts it on 127.0.0.1:3306 when it is not running, and loads the stand-in
# schema stubs/repository/repository.sql. Running it again is harmless.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do
    mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

mariadb < "$here/repository/repository.sql"
