#!/usr/bin/env bash
# Unpacks the .aar libraries that Maven copied to target/aars and has aapt make R and the resource package.
set -e
cd target
rm -rf aar-x && mkdir -p aar-x classes test-classes generated-sources/r
res=() pkgs=()
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-x/$name
  unzip -qo "$aar" -d "$dir"
  case "$name" in monitor-*|espresso-idling-resource-*) out=test-classes;; *) out=classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
