#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied into target/aars: their classes go into
# target/classes (androidx.test's, which only Robolectric needs, into target/test-classes), and
# Debian's aapt compiles the app's resources with theirs into R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aar"
res_args=()
for aar in $(find "$out/aars" -name '*.aar' | sort); do
  dir="$out/aar/$(echo "$aar" | sed "s#^$out/aars/##; s#/#_#g")"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in
    */androidx/test/*) dest="$out/test-classes" ;;
    *) dest="$out/classes"
       [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res") ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.kyleduo.switchbutton
