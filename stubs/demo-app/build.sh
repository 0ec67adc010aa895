#!/usr/bin/env bash
# Builds jars of the demo stand-in app (stand-in for the host's Java web apps; not a real product app).
# Usage: build.sh OUT_DIR VERSION [VERSION...]  -> OUT_DIR/demo-<VERSION>.jar
set -euo pipefail
if [ $# -lt 2 ]; then echo "usage: $0 OUT_DIR VERSION [VERSION...]" >&2; exit 2; fi
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
shift
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
javac --release 17 -d "$tmp/classes" "$here/DemoApp.java"
for v in "$@"; do
  printf 'Main-Class: DemoApp\nImplementation-Version: %s\n' "$v" > "$tmp/m.txt"
  rm -f "$out/demo-$v.jar"
  jar --create --file "$out/demo-$v.jar" --manifest "$tmp/m.txt" -C "$tmp/classes" .
  echo "$out/demo-$v.jar"
done
