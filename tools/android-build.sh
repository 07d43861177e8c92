#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, puts
# their classes on the class path (target/classes, or target/test-classes for test-only ones),
# makes R for the app and every library with Debian's aapt, and writes the file that tells
# Robolectric where the manifest and the resource package are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()

unpack() {  # unpack DIR CLASSES_DIR
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$target/aar-unpacked/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 refuses a format on framework attributes inside declare-styleable
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} + 2>/dev/null || true
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars" "$target/classes"
for aar in "$target"/aars-test/*.aar; do
    [ -e "$target/aars/$(basename "$aar")" ] && rm -f "$aar"
done
unpack "$target/aars-test" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.quavinia.dating
PROPS
