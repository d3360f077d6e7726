#!/bin/bash
# Puts the classes of the AAR libraries on the class paths and compiles the Android resources with
# Debian's aapt: R.java for the app's package and every library package, and target/android/resources.ap_
# (manifest, resources and assets) for Robolectric.
set -euo pipefail
base="$1"; target="$2"
android="$target/android"; aars="$android/aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_dirs=(); packages=()
unpack() { # unpack <aar> <class dir>
  local aar="$1" classes="$2" name dir
  name=$(basename "$aar" .aar); dir="$aars/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then # aapt v1 reads neither <id name=""/> nor a format on an android: attr
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$dir/libs" ]; then for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$classes" -x 'META-INF/*' 2>/dev/null || true; done; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
main_list=$(tr ':' '\n' < "$android/aars-main.txt" | grep -v '^$' || true)
for aar in $main_list; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$android/aars-test.txt" | grep -v '^$' || true); do
  echo "$main_list" | grep -qxF "$aar" || unpack "$aar" "$target/test-classes"
done
# R packages the app's own code imports besides its manifest package.
packages+=(com.prilaren.album com.weltetec.moledetect app.base.res app.startup.res org.litepal app.uninstall ui.inflate)
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$android/resources.ap_" -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$extra"
