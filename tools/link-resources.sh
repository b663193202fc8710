#!/usr/bin/env bash
# Build step (Maven runs it in generate-sources, from the project's root): puts the classes of the
# AARs in target/aars on the class path, links the app's and the AARs' resources with Debian's aapt
# v1 and tells Robolectric where they are. Argument: the android-all jar (for framework ids).
set -euo pipefail
android_all=$1
t=target
out=$t/aar
gen=$t/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" "$gen" $t/android-stub
mkdir -p "$out" "$gen" $t/classes $t/test-classes/com/android/tools $t/android-stub/res/values

res=()
packages=""
for aar in $t/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

# aapt v1 refuses some aapt2-only syntax of the AARs' resources.
find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
find "$out" \( -path '*/res/layout*' -o -path '*/res/xml*' \) -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

# Debian's framework-res is API 29: the few newer framework resources the AARs use, at their ids in
# android-all, in a stub "android" package given before it.
{
    echo '<resources>'
    javap -constants -cp "$android_all" 'android.R$attr' | awk '$5 == "lStar" {
        printf "<attr name=\"lStar\" format=\"float\"/><public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n", $7 }'
    javap -constants -cp "$android_all" 'android.R$color' | awk '$5 ~ /^system_/ {
        printf "<color name=\"%s\">#000000</color><public type=\"color\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, $7 }'
    echo '</resources>'
} > $t/android-stub/res/values/values.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > $t/android-stub/AndroidManifest.xml
aapt package -f -x -M $t/android-stub/AndroidManifest.xml -S $t/android-stub/res -F $t/android-stub.apk 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I $t/android-stub.apk -I $framework \
    --extra-packages "${packages#:}" -J "$gen" -F $t/app.ap_ \
    2> $t/aapt.log || { grep -v 'ResourceType W' $t/aapt.log; exit 1; }

# The app keeps its own R.java; the libraries' R classes are compiled as aapt wrote them.
rm -rf "$gen/com/evvaren"
javac -nowarn -d $t/classes $(find "$gen" -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.evvaren.meytamplayer
EOF
