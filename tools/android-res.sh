#!/bin/bash
# Builds the Android side of the app for Maven: unpacks the AARs' classes into target/classes,
# compiles and links the resources with Debian's aapt2 (R for com.syleria, com.syleria.lite and the
# libraries that read their own R), and writes the config through which Robolectric finds them.
set -euo pipefail
target="$1"
base="$(cd "$target/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"; work="$target/aar-res"; rdir="$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$rdir"
libs=(); pkgs=(com.syleria.lite)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$work/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir/x"
    [ -f "$dir/x/classes.jar" ] && unzip -q -o "$dir/x/classes.jar" -d "$target/classes"
    for j in "$dir"/x/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes"; done
    if [ -d "$dir/x/res" ]; then aapt2 compile --dir "$dir/x/res" -o "$dir/res.zip"; fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -f "$dir/x/classes.jar" ] && [ "$(unzip -p "$dir/x/classes.jar" | grep -ac "${pkg//.//}/R\\\$" || true)" != 0 ]; then
      echo "$pkg" > "$dir/rpkg"
    fi
    touch "$dir/.done"
  fi
  [ -f "$dir/res.zip" ] && libs+=(-R "$dir/res.zip")
  [ -f "$dir/rpkg" ] && pkgs+=("$(cat "$dir/rpkg")")
done
rm -rf "$target/app-res" && mkdir -p "$target/app-res"
aapt2 compile --dir "$base/src/main/res" -o "$target/app-res/res.zip"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$rdir" && mkdir -p "$rdir"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" "${libs[@]}" \
  -R "$target/app-res/res.zip" "${assets[@]}" --auto-add-overlay --java "$rdir" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -o "$target/resources.ap_"
conf="$target/test-classes/com/android/tools"; mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.syleria
PROPS
