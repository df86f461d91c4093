#!/usr/bin/env bash
# Android's build step for Maven: unpacks each AAR given as an argument, puts its classes on the
# class path (target/aar-classes, copied into target/classes) and compiles the app's res/ with every AAR's res/ through Debian's
# aapt, which writes R.java (final ids) and the resources apk that Robolectric reads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out="$top/target"
rm -rf "$out/aars" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/aar-classes" "$out/classes" "$out/generated-sources/r"
res=()
for aar in "$@"; do
    dir="$out/aars/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/aar-classes"; fi
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
rm -rf "$out/aar-classes/META-INF"
cp -r "$out/aar-classes/." "$out/classes/"
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -A "$top/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
