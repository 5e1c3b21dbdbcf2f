#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aar libraries, puts their classes where
# javac and the tests find them, runs aapt once for the app and every library with resources
# (making R.java and target/resources.ap_), and writes the file Robolectric reads to find them.
set -euo pipefail
framework_res="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"

unpack() { # $1 folder of aars, $2 classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] || continue
    res_args+=(-S "$dir/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    # The project keeps its own androidx/cardview/R.java, whose numeric ids stay as they are.
    [ "$pkg" = "androidx.cardview" ] || packages+=("$pkg")
done
extra="$(IFS=:; echo "${packages[*]}")"

# The app's assets are the data-plane agent's files, here its stand-ins.
assets="$base/stubs/agent/assets"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
    -I "$framework_res" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
rm -f "$target/generated-sources/r/androidx/cardview/R.java"

mkdir -p "$target/classes/com/android/tools"
{
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.dalraria"
    echo "android_merged_assets=$assets"
} > "$target/classes/com/android/tools/test_config.properties"
