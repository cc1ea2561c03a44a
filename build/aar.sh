#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after maven-dependency-plugin copied the AARs
# to target/aar/{main,test}/ and android-all 14 to target/android-all-14.jar. Does what AGP would:
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. aapt2: compile every AAR's res/ plus src/main/res, link them (framework = android-all 14's
#     resources.arsc; aapt2 10 cannot read 15's) into target/resources.ap_ with src/main/assets,
#     and write R.java for the app package and for every AAR package that has an R.txt
#  3. javac those R.java -> target/classes
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs: unzip, javac, aapt2 (Debian: apt-get install aapt).
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
AAPT2=${AAPT2:-aapt2}
command -v "$AAPT2" >/dev/null || { echo "aar.sh: aapt2 not found (apt-get install aapt)" >&2; exit 1; }
JAVAC=javac; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/javac" ] && JAVAC=$JAVA_HOME/bin/javac
MANIFEST=$PWD/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# target/classes is rebuilt from scratch on every run: kapt sees it (see pom), and Hilt would skip
# generating the component if it found last build's processed-root sentinel classes there.
rm -rf "$B/aar/x" "$B/aapt" "$B/classes" "$B/test-classes"
mkdir -p "$B/aar/x" "$B/aapt/flat" "$B/aapt/gen" "$B/classes" "$B/test-classes/com/android/tools"
pkgs=()
for scope in main test; do
  dest=$B/classes; [ $scope = test ] && dest=$B/test-classes
  for aar in "$B/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$B/aar/x/$n
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
    [ -d "$d/res" ] && "$AAPT2" compile --dir "$d/res" -o "$B/aapt/flat/$n.zip"
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
"$AAPT2" compile --dir src/main/res -o "$B/aapt/app.zip"

link=()
for f in "$B"/aapt/flat/*.zip; do link+=(-R "$f"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# "Unknown chunk type '200'" warning from reading android-all 14's resources.arsc is harmless;
# --warn-manifest-validation keeps elements this aapt2 does not know, such as <queries>
"$AAPT2" link -o "$B/resources.ap_" -I "$B/android-all-14.jar" --manifest "$MANIFEST" \
  --warn-manifest-validation --auto-add-overlay "${link[@]}" -R "$B/aapt/app.zip" "${assets[@]}" \
  --java "$B/aapt/gen" --extra-packages "$extra" 2> >(grep -v "Unknown chunk type '200'" >&2)

find "$B/aapt/gen" -name R.java > "$B/aapt/rfiles.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$B/classes" @"$B/aapt/rfiles.txt"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$B/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "aar.sh: $(ls "$B"/aar/main/*.aar "$B"/aar/test/*.aar 2>/dev/null | wc -l) AARs, R for $APP_PKG + $(echo "$extra" | tr : '\n' | wc -l) library packages"
