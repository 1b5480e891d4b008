#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (called by pom.xml, generate-sources):
# every AAR that Maven copied to target/aar unpacked, its classes onto the class path (target/classes), R.java from Debian's aapt
# for the app and for every AAR package that has resources, the resource apk that Robolectric
# loads, and Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
res=() pkgs=()
for a in "$target"/aar/*.aar; do
  d=${a%.aar}/
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j" && rm -rf META-INF/*.SF META-INF/MANIFEST.MF)
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "${d}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quamevio.dair
PROPS
