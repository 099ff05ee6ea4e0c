#!/usr/bin/env bash
# Build step: unpacks the AAR libraries that copy-dependencies put in target/aar, adds their
# classes to target/classes, and makes R.java and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/aar-unpacked"
res=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # Library R classes are left out: aapt makes them with this app's resource ids.
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out/classes" -x '*/R.class' '*/R$*.class' \
      2> >(grep -v 'excluded filename not matched' >&2)
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:com.cocosw.bottomsheet:com.mapbox.mapboxsdk:com.melnykov.fab \
  -F "$out/resources.ap_" 2> >(grep -v "libpng warning" >&2)
