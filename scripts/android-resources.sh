#!/usr/bin/env bash
# Распаковывает AAR-зависимости, собирает ресурсы aapt2 и пишет настройки Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-flat" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1 aar, $2 classes dir
    local name dir jar
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2"
    done
    echo "$dir"
}

links=()
packages=()
for aar in "$T"/aars/main/*.aar; do
    dir=$(unpack "$aar" "$T/classes")
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
        links+=(-R "$T/res-flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$T"/aars/test/*.aar; do
    unpack "$aar" "$T/test-classes" > /dev/null
done

aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay --non-final-ids \
    --java "$T/generated-sources/r" --extra-packages "$extra" \
    "${links[@]}" -R "$T/res-flat/app.zip" -o "$T/resources.ap_"
# R приложения — закоммиченный src/main/java/com/jalbetor/client/R.java, его id закреплены в public.xml.
rm -f "$T/generated-sources/r/com/jalbetor/client/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalbetor.client
PROPS
