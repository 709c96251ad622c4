#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for here, run by the pom before compiling:
# puts the classes of the AARs (copied to target/aars) on the class path, packages the app's and
# the AARs' resources with Debian's aapt, compiles the AARs' R classes and writes the test config
# through which Robolectric finds the packaged resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-res" "$out/gen"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-res" "$out/gen" "$out/assets"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="..."/> in values nor API 31's android:lStar attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # The committed androidx.viewpager R stays the one compiled from src/main/java.
    if [ "$package" != "androidx.viewpager" ]; then packages+=("$package"); fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/gen" -F "$out/resources.ap_" --extra-packages "$extra"
# The app's R class is the committed one.
rm -f "$out/gen/com/zenmelix/muzzradio/R.java"
find "$out/gen" -name R.java > "$out/gen/sources.txt"
javac -nowarn -d "$out/classes" @"$out/gen/sources.txt"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/$out/assets
android_custom_package=com.zenmelix.muzzradio
CONFIG
