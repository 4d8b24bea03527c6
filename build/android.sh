#!/usr/bin/env bash
# The Android steps that Maven does not do by itself, run from pom.xml before compiling:
# puts the AARs' classes on the class paths, compiles src/main/res with the AARs' res into the
# resource apk that Robolectric reads, generates the libraries' R classes (the app's own R.java
# stays in src/main/java) and writes Robolectric's test_config.properties.
set -eu
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes"

# Unpacks an AAR under $work and copies its jars into a class folder.
unpack() {
  local aar=$1 classes=$2 dir
  dir=$work/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  return 0
}

for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
done
for aar in "$target"/aar/all/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# aapt 1 reads no <id name="x"/> (aapt 2's shorthand); it takes <item type="id" name="x"/>.
res_args=(-S "$base/src/main/res")
for res in "$work"/*/res; do
  [ -d "$res" ] || continue
  find "$res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  res_args+=(-S "$res")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.camera.view:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renroza.live
PROPS
