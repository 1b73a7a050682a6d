#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB, then creates the forum database, its user and tables.
# Run as root; safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
service mariadb start
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS forum;
CREATE USER IF NOT EXISTS 'forum'@'localhost' IDENTIFIED BY 'forum';
GRANT ALL PRIVILEGES ON forum.* TO 'forum'@'localhost';
SQL
mariadb forum < src/main/resources/schema.sql
