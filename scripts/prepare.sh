#!/usr/bin/env bash
# Build step that Maven runs before compiling (see pom.xml): unpacks the AndroidX AARs' classes onto
# the class paths, compiles the app's and the libraries' resources with Debian's aapt for
# Robolectric, and builds the native engine, linked to the AAudio stand-in, as libaudiotester.so.
# Usage: scripts/prepare.sh JAVA_HOME (from the project's root)
set -euo pipefail
java_home=$1
base=$(pwd)
t=$base/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res/lstar/res/values" "$t/classes" "$t/test-classes/com/android/tools" \
    "$t/generated-sources/r" "$t/native" "$t/tmp"

# aapt (API 29) knows no android:lStar (API 31): the libraries get a local attr of that name.
echo '<resources><attr name="lStar" format="float"/></resources>' > "$t/aar-res/lstar/res/values/lstar.xml"
res=(-S "$base/src/main/res" -S "$t/aar-res/lstar/res")
pkgs=()
for scope in main test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        x=$t/aar-res/$(basename "$aar" .aar)
        unzip -qqo "$aar" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
        done
        [ "$scope" = main ] || continue
        if [ -s "$x/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        fi
        [ -d "$x/res" ] || continue
        # Folders for API 30 and later use attributes that framework-res of API 29 lacks.
        find "$x/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' \
            -exec rm -rf {} +
        find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/android:lStar/lStar/g' {} +
        res+=(-S "$x/res")
    done
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.apk" -J "$t/generated-sources/r"
# The app's own R is src/main/java/com/welnoro/audiotester/R.java; public.xml keeps its ids.
rm "$t/generated-sources/r/com/welnoro/audiotester/R.java"
"$java_home/bin/javac" -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.welnoro.audiotester
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -I"$base/stubs/aaudio" "$base"/src/main/cpp/*.c "$base"/stubs/aaudio/*.c \
    -lm -lpthread -o "$t/native/libaudiotester.so"
