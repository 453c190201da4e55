#!/usr/bin/env bash
# Builds the stand-ins for the app's JNI libraries (libmedia-jni.so, libdewarp-jni.so) with gcc.
# Usage: build.sh OUT_DIR JAVA_HOME
set -euo pipefail
out="$1"; jh="$2"
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$out"
for lib in media-jni dewarp-jni; do
  src=("$here/$lib"/*.c)
  [ -e "${src[0]}" ] || continue
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$lib.so" "${src[@]}"
done
