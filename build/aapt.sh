#!/usr/bin/env bash
# Build step run by Maven at generate-sources (pom.xml, exec-maven-plugin):
# unpacks the AARs that Maven resolved, puts their classes into target/classes (javac's and
# surefire's class path), and has Debian's aapt make R for the app and every library, plus the
# resource package that Robolectric loads (target/resources.ap_).
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
list=$(cat "$target/aar-classpath.txt")
if [ ! -f "$target/aars/list.txt" ] || [ "$(cat "$target/aars/list.txt")" != "$list" ]; then
    rm -rf "$target/aars" "$target/classes"
    mkdir -p "$target/aars" "$target/classes"
    i=0
    for aar in ${list//:/ }; do
        i=$((i + 1))
        dir="$target/aars/$(printf %03d $i)-$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    done
    echo "$list" > "$target/aars/list.txt"
fi
packages=com.allenix.allenix.appixcontentlibrary
overlays=()
for dir in "$target"/aars/*/; do
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$package"
    [ -d "$dir/res" ] && overlays+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${overlays[@]}" "${assets[@]}" -I "$framework" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
