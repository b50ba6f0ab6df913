#!/usr/bin/env bash
# Builds the stand-in for the native library temon_native_guard (stubs/native/temon_native_guard.c)
# into $OUT_DIR/libtemon_native_guard.so with the machine's gcc (x86_64 or arm64 alike).
# Env: BASEDIR, OUT_DIR, JAVA_HOME_DIR (a JDK; its include/ holds jni.h).
set -euo pipefail
SRC="$BASEDIR/stubs/native/temon_native_guard.c"
LIB="$OUT_DIR/libtemon_native_guard.so"
mkdir -p "$OUT_DIR"
if [ -f "$LIB" ] && [ "$LIB" -nt "$SRC" ]; then exit 0; fi
INC="$JAVA_HOME_DIR/include"
[ -f "$INC/jni.h" ] || INC="$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")/include"
gcc -shared -fPIC -O2 -I"$INC" -I"$INC/linux" -o "$LIB" "$SRC"
