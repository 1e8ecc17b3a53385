#!/usr/bin/env bash
# Unpacks the module's AAR dependencies (classes into target/classes, resources beside them) and,
# where the module has resources or assets, runs Debian's aapt to make R and a resource apk that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
module=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/aar"
res_dirs=()
packages=()
if [ -d "$target/aars" ]; then
    while IFS= read -r aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
        if [ -d "$dir/res" ]; then
            # AAPT1 does not know the AAPT2 shorthand <id name="x"/>
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_dirs+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done < <(find "$target/aars" -name '*.aar' | sort)
fi

manifest="$module/src/main/AndroidManifest.xml"
[ -d "$module/src/main/res" ] || [ -d "$module/src/test/assets" ] || exit 0
# the test manifest, where there is one, declares the test activities and their theme
test_manifest="$module/src/test/AndroidManifest.xml"
[ -f "$test_manifest" ] || test_manifest=$manifest

args=(package -f -m --auto-add-overlay -M "$test_manifest" -I "$framework")
[ -d "$module/src/main/res" ] && args+=(-S "$module/src/main/res")
args+=("${res_dirs[@]}")
rm -rf "$target/assets" && mkdir -p "$target/assets"
for assets in "$module/src/main/assets" "$module/src/test/assets"; do
    [ -d "$assets" ] && cp -r "$assets/." "$target/assets/"
done
args+=(-A "$target/assets")
if [ ${#packages[@]} -gt 0 ]; then
    args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
mkdir -p "$target/generated-sources/r"
aapt "${args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$test_manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
