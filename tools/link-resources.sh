#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class path and links every resource with aapt into
# target/generated-sources/r (the R classes) and target/resources.ap_ (what Robolectric reads).
set -euo pipefail
target=target
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "../aar-unpacked/$name/classes.jar")
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
monitor="$target/test-aar/monitor"
if [ ! -f "$monitor/classes.jar" ]; then
  mkdir -p "$monitor"
  (cd "$monitor" && jar xf ../monitor-*.aar classes.jar)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
