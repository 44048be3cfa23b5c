#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the unpacked AARs' classes on the class
# path (Robolectric's own AARs on the test class path), makes R.java and the resource apk that
# Robolectric reads with Debian's aapt, and builds the native stand-in in stubs/ with gcc.
# Arguments: the build directory and the JDK's home.
set -euo pipefail
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/aar-res" "$target/aars" "$target/native"
res_args=(-S "$root/src/main/res")
packages=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aars/$name
  rm -rf "$aar"
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ]; then
    # framework-res is API 29: lines naming the newer android:lStar attribute are left out, and
    # Debian's aapt reads <id name="…"/> only in its older form <item type="id" name="…"/>.
    rm -rf "$target/aar-res/$name"
    cp -r "$aar/res" "$target/aar-res/$name"
    { grep -rl 'android:lStar' "$target/aar-res/$name" || true; } | xargs -r sed -i '/android:lStar/d'
    sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' "$target/aar-res/$name"/values*/*.xml 2>/dev/null || true
    res_args+=(-S "$target/aar-res/$name")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/test-classes"
for file in "$target"/test-aar-files/*.aar; do
  unzip -p "$file" classes.jar > "$target/test-aar.jar"
  unzip -qo "$target/test-aar.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libotclientv8.so" "$root/stubs/native/otclientv8.c"
