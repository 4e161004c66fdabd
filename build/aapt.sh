#!/usr/bin/env bash
# Unpacks each AAR (its classes go to the class path), then compiles src/main/res with every
# AAR's res/ into R classes and a resource APK with Debian's aapt.
# Arguments: the folder of the copied AARs, the build folder, framework-res.apk.
set -euo pipefail
aars=$1 out=$2 framework=$3
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/generated-sources/r"
res=(-S src/main/res) packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes" || [ $? = 11 ]  # 11: a jar with no classes
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/app-res.apk"
