#!/usr/bin/env bash
# Unpacks the AARs' classes into one folder (Maven puts no AAR on a class path) and links the
# module's and the AARs' resources with aapt2: the library R classes Compose needs at run time,
# and the resource APK plus test_config.properties that Robolectric reads.
set -euo pipefail
t=$1
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-classes" "$t/flat" "$t/generated-sources/r" "$t/robolectric" "$t/lstar"
mkdir -p "$t/aar" "$t/aar-classes" "$t/flat" "$t/generated-sources/r" "$t/robolectric/com/android/tools" "$t/lstar/res/values"
pkgs=()
for a in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/aar-classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$t/flat/$(basename "$d").zip"; fi
done
# androidx.core uses android:lStar (API 31), which Debian's API 29 framework-res lacks.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk"
aapt2 compile --dir src/main/res -o "$t/flat/module.zip"
aapt2 link -I "$fw" -I "$t/lstar/lstar.apk" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java "$t/generated-sources/r" --emit-ids "$t/ids.txt" -o "$t/resources.apk" "$t"/flat/*.zip
cat > "$t/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=io.github.example.PrirafenEnhance
PROPS
# The portal stand-in's own application: its resources over the same libraries, with the ids the
# module's link gave them, so the library R classes hold for both.
sed 's/^io\.github\.example\.PrirafenEnhance:/com.miui.contentextension:/' "$t/ids.txt" > "$t/portal-ids.txt"
rm -rf "$t/generated-test-sources/r" "$t/robolectric-portal" && mkdir -p "$t/generated-test-sources/r" "$t/robolectric-portal/com/android/tools"
aapt2 compile --dir stubs/host/res -o "$t/portal.zip"
aapt2 link -I "$fw" -I "$t/lstar/lstar.apk" --manifest stubs/host/AndroidManifest.xml --auto-add-overlay \
    --stable-ids "$t/portal-ids.txt" --java "$t/generated-test-sources/r" -o "$t/portal-resources.apk" \
    $(ls "$t"/flat/*.zip | grep -v /module.zip) "$t/portal.zip"
cat > "$t/robolectric-portal/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/stubs/host/AndroidManifest.xml
android_resource_apk=$t/portal-resources.apk
android_custom_package=com.miui.contentextension
PROPS
