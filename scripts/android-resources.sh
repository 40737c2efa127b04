#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto target/classes) and runs aapt once over the
# app's resources and the AARs' resources: writes the R classes and the resources apk Robolectric reads.
set -euo pipefail
aars=$1 target=$2
out=$target/aar-unpacked gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes"
res_args=() pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=com.pelbevio.common
for p in "${pkgs[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.apk"
