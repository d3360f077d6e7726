#!/bin/bash
# Builds the stand-ins of the app's native libraries (stubs/native/<name>/*.c -> lib<name>.so) for the
# machine it runs on, against the JDK's JNI headers, into target/native, the java.library.path of the
# tests and of the start. OpenCV's Java natives come from Debian (libopencv-java) under the name the app loads.
set -euo pipefail
base="$1"; out="$2/native"
mkdir -p "$out"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for dir in "$base"/stubs/native/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir"); lib="$out/lib$name.so"
  srcs=("$dir"*.c)
  [ -f "${srcs[0]}" ] || continue
  if [ ! -f "$lib" ] || [ -n "$(find "$dir" -newer "$lib")" ]; then
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -I"$base/stubs/native/include" \
      -o "$lib" "${srcs[@]}" -lm
  fi
done
opencv=$(ls /usr/lib/jni/libopencv_java4*.so 2>/dev/null | head -1 || true)
[ -n "$opencv" ] && ln -sf "$opencv" "$out/libopencv_java4.so"
exit 0
