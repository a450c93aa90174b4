#!/bin/bash
# Android resource/AAR step for a plain Maven build; run by exec-maven-plugin in generate-sources from ${basedir}.
# <queries> is newer than this aapt2, hence --warn-manifest-validation.
# Inputs: target/aars/*.aar (compile-scope AARs) and target/test-aars/*.aar (all AARs), copied by maven-dependency-plugin.
set -euo pipefail
T=target; W=$T/aapt; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W"; mkdir -p "$W/flat" "$W/gen" "$W/assets" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for aar in $T/aars/*.aar; do                      # classes onto the main classpath, res compiled, package noted
  n=$(basename "$aar" .aar); d=$W/x/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$W/assets/"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$W/flat/$n.zip"; res+=(-R "$W/flat/$n.zip")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $T/test-aars/*.aar; do                 # test-only AARs (Robolectric's androidx.test:monitor ...): classes only
  [ -f "$T/aars/${aar##*/}" ] && continue
  unzip -p "$aar" classes.jar > "$W/t.jar"; unzip -q -o "$W/t.jar" -d "$T/test-classes"
done
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"
cp src/main/AndroidManifest.xml "$W/AndroidManifest.xml"
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$W/AndroidManifest.xml" | head -1)
link() { aapt2 link -I "$FW" --warn-manifest-validation --manifest "$W/AndroidManifest.xml" --auto-add-overlay "${res[@]}" -R "$W/flat/app.zip" "$@"; }
# pass 1: learn real resource names; then pin every id found in committed R.java files (app R, play corecommon R)
link -o "$W/pass1.ap_" --emit-ids "$W/ids.txt"
awk -v P="$APP" '
  FNR==NR { split($1, a, "[:/]"); n = a[3]; gsub(/[.:-]/, "_", n); real[a[2] "/" n] = a[3]; next }
  / class / { t = $0; sub(/.* class +/, "", t); sub(/[^a-z_].*/, "", t) }
  / int / && t != "styleable" { s = $0; sub(/;.*/, "", s); sub(/.* int +/, "", s); gsub(/[ \t]/, "", s); split(s, kv, "=")
    v = kv[2]; if (v !~ /^0x/) v = sprintf("0x%08x", v); if ((t "/" kv[1]) in real) print P ":" t "/" real[t "/" kv[1]] " = " v }
' "$W/ids.txt" $(find src/main/java -name R.java) | sort -u > "$W/stable-ids.txt"
# pass 2: the real table + every library's R (ids match the table); R classes committed in src/main/java are not generated twice
link -o "$W/resources.ap_" --stable-ids "$W/stable-ids.txt" --java "$W/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
(cd "$W/gen" && find . -name R.java) | while read -r f; do [ ! -f "src/main/java/$f" ] || rm "$W/gen/$f"; done
javac -nowarn -d "$T/classes" $(find "$W/gen" -name R.java)
P=$(pwd)/$W
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' \
  "$P/AndroidManifest.xml" "$P/resources.ap_" "$P/assets" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"
