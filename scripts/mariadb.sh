#!/bin/bash
# Installs (when missing) and starts MariaDB, then creates the user "access" (password "access")
# with the admin database accessadmin and the cache databases accesscache0 and accesscache1.
# Safe to run again. Needs root (or sudo) on a fresh machine.
set -e
SUDO=""
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -q || true
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q mariadb-server
fi
if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  $SUDO service mariadb start
  for i in $(seq 30); do $SUDO mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
$SUDO mariadb <<SQL
CREATE USER IF NOT EXISTS 'access'@'localhost' IDENTIFIED BY 'access';
CREATE USER IF NOT EXISTS 'access'@'127.0.0.1' IDENTIFIED BY 'access';
CREATE DATABASE IF NOT EXISTS accessadmin;
CREATE DATABASE IF NOT EXISTS accesscache0;
CREATE DATABASE IF NOT EXISTS accesscache1;
GRANT ALL ON accessadmin.* TO 'access'@'localhost', 'access'@'127.0.0.1';
GRANT ALL ON accesscache0.* TO 'access'@'localhost', 'access'@'127.0.0.1';
GRANT ALL ON accesscache1.* TO 'access'@'localhost', 'access'@'127.0.0.1';
SQL
