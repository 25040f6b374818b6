#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the androidx AARs and jars that the
# dependency plugin copied into target/deps, links every resource with aapt2 so that each app resource keeps the
# id that src/main/java/.../R.java gives it, compiles the libraries' R classes and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/res $t/gen
mkdir -p $t/aar $t/res $t/gen $t/classes $t/test-classes/com/android/tools
pkgs=() libs=()
for f in $t/deps/main/* $t/deps/test/*; do
    case $f in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
        # The API-29 framework-res.apk lacks android:lStar and the system colours of values-v31 and later.
        rm -rf "$d"/res/*-v3[1-9]*
        find "$d"/res -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
        aapt2 compile --dir "$d"/res -o "$t/res/$(basename "$d").zip"
        libs+=(-R "$t/res/$(basename "$d").zip")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
    fi
done
# Stable ids read from the hand-written R.java, e.g. "com.example.youtubeinbackground:style/Theme.YoutubeInBackground = 0x7f110133".
awk '/static final class/ { type = $5; sub(/\{/, "", type) } /public static int .*=0x/ {
        split($4, kv, "="); name = kv[1]; sub(/;/, "", kv[2])
        if (type == "style") gsub(/_/, ".", name)
        print "com.example.youtubeinbackground:" type "/" name " = " kv[2] }' \
    src/main/java/com/example/youtubeinbackground/R.java > $t/stable-ids.txt
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $t/stable-ids.txt \
    --java $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" -R $t/res/app.zip
# The app's own R is the hand-written one.
rm $t/gen/com/example/youtubeinbackground/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.youtubeinbackground
EOF
