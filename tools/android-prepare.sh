#!/usr/bin/env bash
# Prepares the Android side of the Maven build without an SDK: unpacks the AARs onto the class
# paths, links the resources with Debian's aapt, writes R for the app and each library, and the
# build-system file that Robolectric reads.
# Usage: android-prepare.sh <basedir> <target dir> <app package> <android-all jar>
set -euo pipefail
base=$1; target=$2; pkg=$3; androidAll=$4
tools="$base/tools"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which java)")")")}
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-prepare: $framework missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

stamp=$( (ls -l "$target"/aar/main "$target"/aar/test; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$tools" -type f -exec md5sum {} +; true) 2>/dev/null | md5sum | cut -d' ' -f1)
if [ -f "$target/android-prepare.stamp" ] && [ "$(cat "$target/android-prepare.stamp")" = "$stamp" ] \
    && [ -f "$target/res.apk" ] && [ -f "$target/test-classes/com/android/tools/test_config.properties" ]; then
  echo "android-prepare: up to date"; exit 0
fi

exploded="$target/aar-exploded"
rm -rf "$exploded" "$target/generated-sources/r" "$target/aapt-symbols" "$target/merged-assets"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt-symbols" "$target/merged-assets"

# 1. Unpack each AAR; its classes go straight into the class output of its scope.
for scope in main test; do
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$exploded/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -s "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
done
for classes in "$target/classes" "$target/test-classes"; do
  rm -rf "$classes/META-INF/versions" "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
done

# 2. Library resources: drop folders for API levels above the framework's, rewrite aapt2-only syntax.
find "$exploded/main" -path '*/res/*' -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -prune -exec rm -rf {} +
resDirs=()
for d in "$exploded"/main/*/res; do [ -d "$d" ] && resDirs+=("$d"); done
"$JAVA_HOME/bin/java" "$tools/AndroidResTool.java" fix "${resDirs[@]}"

# 3. android:lStar (API 31) is named by core's base values; supply it with its real id.
extra="$target/aapt-framework-extra"
mkdir -p "$extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$extra/res/values/public.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra.apk" 2>&1 | grep -v "entry count inconsistent" || true

# 4. Assets of the app and every library (Robolectric reads assets only from the resource APK).
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"
for d in "$exploded"/main/*/assets; do [ -d "$d" ] && cp -r "$d/." "$target/merged-assets/"; done

# 5. One link of the app's and the libraries' resources (the app's -S comes first and wins).
sArgs=(-S "$base/src/main/res"); for d in "${resDirs[@]}"; do sArgs+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$extra.apk" "${sArgs[@]}" -A "$target/merged-assets" \
  -J "$target/generated-sources/r" --output-text-symbols "$target/aapt-symbols" -F "$target/res.apk" 2> >(grep -v "ResourceType W" >&2)

# 6. An R class for each library package, with the final ids of the link.
"$JAVA_HOME/bin/java" "$tools/AndroidResTool.java" rjava "$target/aapt-symbols/R.txt" "$target/generated-sources/r" "$pkg" "$exploded"/main/*/

# 7. The build-system file Robolectric reads from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=$pkg
PROPS
echo "$stamp" > "$target/android-prepare.stamp"
echo "android-prepare: done"
