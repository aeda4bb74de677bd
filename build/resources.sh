#!/usr/bin/env bash
# Unpacked AARs (target/aars): classes.jar onto the class path, res/ into aapt; then aapt makes
# R classes and the resource apk that Robolectric reads through test_config.properties.
set -euo pipefail
out=${1:-target}
aars=$out/aars
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes/com/android/tools" "$gen"
for aar in $(find "$aars" -name '*.aar' | sort); do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
res_args=()
packages=()
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    [ -f "$dir/classes.jar" ] && [ "$dir/classes.jar" -nt "$classes/.aars" -o ! -f "$classes/.aars" ] \
        && { unzip -qqo "$dir/classes.jar" -x "META-INF/*" -d "$classes" || [ $? = 11 ]; }
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    fi
done
touch "$classes/.aars"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=com.talsatec
PROPS
