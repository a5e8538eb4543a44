#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every unpacked AAR where
# javac and surefire see them, generates R with aapt and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
mkdir -p $T/aars
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
for d in $T/aars/*/; do
  d=${d%/}
  case "$(basename "$d")" in
    *.monitor-*|*espresso-*) out=$T/aar-test-classes ;;
    *) out=$T/classes
       [ -d "$d/res" ] && res+=(-S "$d/res")
       if [ -d "$d/res" ] && [ -f "$d/AndroidManifest.xml" ]; then
         pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
       fi ;;
  esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/app.ap_
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.telvonor.mimusops.mobile
P
