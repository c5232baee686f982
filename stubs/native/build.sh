#!/usr/bin/env bash
# Builds the native stand-ins: each folder stubs/native/<name>/ with C sources becomes lib<name>.so in $1.
set -eu
out=${1:?output folder}
here=$(cd "$(dirname "$0")" && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for dir in "$here"/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  ls "$dir"*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" -o "$out/lib$name.so" "$dir"*.c
done
