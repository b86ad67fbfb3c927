#!/bin/bash
# Build step (generate-sources): the AARs (copied to target/aar) are unpacked; their classes.jar go into target/classes so that they are
# on the compile and test class path; Debian's aapt makes R (for the app and each AAR package) and the
# resource package from the app's res/ and the AARs' res/; Robolectric is told where they are.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
pkgs=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    [[ -d $dir ]] || { mkdir -p "$dir" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" || true; }
    [[ -f $dir/classes.jar ]] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    [[ -f $dir/AndroidManifest.xml ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.car.jt808service
PROPS
