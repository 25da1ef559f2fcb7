#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unpacks each AAR that Maven copied to target/aars: its classes into target/classes;
#  2. runs Debian's aapt over the app's and the AARs' resources, giving R.java and the
#     resource package that Robolectric loads;
#  3. writes the Robolectric config that points at them.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
t=target

# Classes of earlier builds go: kotlinc must not read stale classes of the project's Java sources.
rm -rf $t/classes $t/kotlin-classes
mkdir -p $t/aar $t/classes
res=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir" && touch "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x "META-INF/*" -d $t/classes >/dev/null; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -I "$framework_res" -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $t/resources.ap_

mkdir -p $t/test-config
cat >$t/test-config/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.renlavan.batchmanager
PROPS
