#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, gathers their classes into
# target/aar-classes and links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (R classes of the AAR packages go to target/gen-r; the app's R.java is committed).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar-classes" "$T/gen-r"
res_args=() pkgs=()
for z in "$T"/aar/*.zip; do
  n=$(basename "$z" .zip) d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && unzip -qo "../$n.zip" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
    [ -f "$d/classes.jar" ] && (cd "$T/aar-classes" && unzip -qo "../aar/$n/classes.jar" -x 'META-INF/*')
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; /android:lStar/d' "$v"
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^androidx.appcompat$' | sort -u | paste -sd:)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen-r" \
  --custom-package androidx.appcompat --extra-packages "$extra"
# android:lStar (API 31) was dropped for aapt 10; androidx.core still reads its styleable index, which
# then stands for the AAR's own lStar attribute.
grep -rl 'ColorStateListItem_lStar =' "$T/gen-r" | xargs -r sed -i -E \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/'
