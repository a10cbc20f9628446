#!/bin/sh
# Builds the cqftxdecoder stand-in (see cqftxdecoder.c) into the folder given as the first argument.
# Usage: stubs/cqftxdecoder/build.sh <output-dir>   (JAVA_HOME must point at a JDK)
set -e
out="${1:?usage: build.sh <output-dir>}"
here="$(cd "$(dirname "$0")" && pwd)"
: "${JAVA_HOME:?JAVA_HOME must point at a JDK}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libcqftxdecoder.so" "$here/cqftxdecoder.c" -lm -lpthread
