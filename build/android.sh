#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that target/aar holds (copied there by
# the pom), puts their classes on the class path (test-only ones on the test path), links the app's
# resources and assets with theirs through Debian's aapt into R classes and resources.ap_ (which
# only Robolectric reads, so it carries the tests' assets), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir="$T/aar/x/$name"
    classes="$T/classes"
    [ -e "$T/aar/main/$name.aar" ] || classes="$T/test-classes"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt rejects <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The page's cordova.js comes from Cordova's npm package at the framework's version (pom.xml)
[ -e "$T/cordova-android-10.1.1.tgz" ] || (cd "$T" && npm pack --silent cordova-android@10.1.1 >/dev/null)
rm -rf "$T/assets" && mkdir -p "$T/assets/www"
tar xzf "$T/cordova-android-10.1.1.tgz" -O package/templates/project/assets/www/cordova.js > "$T/assets/www/cordova.js"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -A "$T/assets" -A src/test/assets \
    --extra-packages "$extra" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# src/main/java holds the app's Manifest class that aapt writes again
find "$T/generated-sources/r" -name Manifest.java -delete
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
