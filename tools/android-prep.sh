#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied, puts their classes on the class path,
# runs aapt over the app's resources and theirs (R classes and the resource package), and writes
# the test_config.properties that Robolectric reads.
# Usage: android-prep.sh BASEDIR BUILDDIR PACKAGE
set -euo pipefail
base=$1 build=$2 pkg=$3
res_apk=$build/resources.ap_
framework=/usr/share/android-framework-res/framework-res.apk

if [ -f "$res_apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$build/aars" -newer "$res_apk" -print -quit)" ]; then
  exit 0
fi

exploded=$build/aar-exploded
mkdir -p "$exploded" "$build/classes" "$build/test-classes" "$build/generated-sources/r"
res_args=() packages=()
for scope in main test; do
  [ "$scope" = main ] && dest=$build/classes || dest=$build/test-classes
  for aar in "$build/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$build/aars/main/$name.aar" ] && continue
    dir=$exploded/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      if [ -d "$dir/res" ]; then
        # aapt v1 rejects three forms that aapt2-built libraries use.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
          -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
          -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
          -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' \
          -e '/android:lStar/d' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
      fi
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$dest" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
      done
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --custom-package "$pkg" --extra-packages "$extra" \
  -J "$build/generated-sources/r" -F "$res_apk"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$res_apk
android_custom_package=$pkg
PROPS
