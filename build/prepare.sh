#!/usr/bin/env bash
# Unpacks the AARs Maven fetched (classes onto the class path, resources for aapt) and runs aapt,
# which makes R for the app and for each library with resources, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked && mkdir -p $T/aar-unpacked $T/classes $T/test-classes $T/generated-sources/r
res_args=() ; pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1; fi; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/test-aars/*.aar; do
  if [ -f "$T/aars/$(basename "$aar")" ]; then continue; fi
  d=$T/aar-unpacked/test-$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' >/dev/null 2>&1; fi
done
# Settings: where the app calls, when the build is given -Dapi.root=... -Dsocket.url=... (pom.xml);
# such a build also points the printer searches and the internet ping at this machine, so nothing leaves it.
api_root=${1:-}; socket_url=${2:-}; settings=()
if [ -n "$api_root" ]; then
  mkdir -p $T/settings-res/values && settings=(-S $T/settings-res)
  cat > $T/settings-res/values/settings.xml <<XML
<resources>
    <string name="base_path_api">$api_root</string>
    <string name="base_path_api_test">$api_root</string>
    <string name="base_path_wsrpc">$socket_url</string>
    <string name="base_path_wsrpc_test">$socket_url</string>
    <string name="printer_search_address">127.0.0.1</string>
    <string name="ping_address">127.0.0.1</string>
</resources>
XML
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${settings[@]}" -S src/main/res "${res_args[@]}" \
-I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
