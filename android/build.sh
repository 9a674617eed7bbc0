#!/usr/bin/env bash
# Maven runs this at generate-sources (pom.xml). It puts the classes of every AAR that Maven copied to
# target/aars/{main,test} on the class path (target/classes, test-only ones in target/test-classes),
# makes R for the app and for each library package with Debian's aapt from src/main/res and the
# AARs' res, packs the resources and assets into target/app.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=()
pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    d="$t/aar-x/$name"
    [ -d "$d" ] && continue
    case "$aar" in */main/*) out="$t/classes" ;; *) out="$t/test-classes" ;; esac
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# What aapt v1 cannot read in the libraries' res: the aapt2 shorthand for ids, android:lStar (API 31),
# and core-splashscreen's API 31 values.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -print0 |
    xargs -0 sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
rm -rf "$t"/aar-x/core-splashscreen-*/res/values-v31

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$fw" -J "$t/generated-sources/r" -F "$t/app.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# core reads R.styleable.ColorStateListItem_android_lStar; without the framework attr it falls back
# to its own lStar, so the constant names that index.
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
    's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/app.ap_
android_custom_package=cloud.drarovio.app
PROPS
