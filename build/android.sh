#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml):
# - unpacks the AARs that copy-dependencies left in target/aar/{main,test}: their classes go to
#   target/classes or target/test-classes, their res/ to the aapt link below;
# - links src/main/res and the AARs' res with Debian's aapt into target/resources.ap_ (read by
#   Robolectric) and R sources for the app and every AAR package;
# - builds the native library miravo-jni into target/jni.
# Usage: build/android.sh JAVA_HOME
set -euo pipefail
java_home=$1
out=target
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S src/main/res)
packages=()
for scope in main test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    for aar in "$out"/aar/"$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$out/aar/unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 does not know the <id name="x"/> shorthand of newer AARs
            find "$dir/res" -name '*.xml' -path '*values*' \
                -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

rm -rf "$out/generated-sources/r"
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/jni"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/jni/miravo-jni.c -o "$out/jni/libmiravo-jni.so" -lz
