#!/bin/bash
# Builds the native stand-ins (libDClient.so, libdecodemp3.so, libdecodeaac.so) into the folder given as $1.
# Needs gcc, libmpg123-dev and libavformat-dev, libavcodec-dev, libswresample-dev, libavutil-dev.
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
INC="-I$JDK/include -I$JDK/include/linux"
CFLAGS="-O2 -shared -fPIC -Wall $INC"
mkdir -p "$OUT"
gcc $CFLAGS -o "$OUT/libDClient.so" "$SRC/dclient.c" -lm
gcc $CFLAGS -o "$OUT/libdecodemp3.so" "$SRC/decodemp3.c" -lmpg123
gcc $CFLAGS -o "$OUT/libdecodeaac.so" "$SRC/decodeaac.c" -lavformat -lavcodec -lswresample -lavutil
