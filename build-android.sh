#!/bin/bash
# Android build step, run by the pom in generate-sources: puts each AAR's classes on the class
# path, compiles src/main/res with every AAR's res/ through Debian's aapt into the R classes and
# the resource apk that Robolectric reads, and builds the native stand-in library "commons".
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native" "$T/test-config/com/android/tools"
res=(); pkgs=(); assets=()
for a in $(find "$T/aars" -name '*.aar' | sort); do
  d=${a%.aar}
  [ "$d" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" -d "$d"; }
  m=$d/AndroidManifest.xml
  case "$d" in */androidx/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" || [ $? = 11 ]; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then assets+=("$d/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
mkdir -p src/main/assets
# The app's assets merged with every AAR's assets, as the Android build merges them.
rm -rf "$T/assets"; mkdir -p "$T/assets"
for a in "${assets[@]}" src/main/assets; do cp -r "$a"/. "$T/assets"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "com.daltano.changelog ${pkgs[*]}" | tr " " :)" -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.daltano.wdm
PROPS
gcc -shared -fPIC -o "$T/native/libcommons.so" stubs/native/commons.c
