#!/usr/bin/env bash
# Android resources for the Maven build (run by maven-antrun-plugin in generate-sources):
# unpack each AAR that maven-dependency-plugin copied to target/aar-files into target/aars/<artifactId>/,
# rewrite its res/ for aapt v1, unzip its classes.jar and libs/*.jar into target/classes,
# run aapt once (R.java for the app and every library + target/resources.ap_), javac the R classes,
# and write Robolectric's test_config.properties.
set -euo pipefail
ROOT=$(pwd)
T=$ROOT/target
MIN_SDK=${MIN_SDK:-21}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/r
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

rm -rf "$T/aars" "$GEN"
mkdir -p "$T/aars" "$T/classes" "$GEN" "$T/test-classes/com/android/tools"
resdirs=() pkgs=()
for aar in "$T"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aars/$(basename "$aar" .aar)
  mkdir -p "$d"
  unz "$aar" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rewrites: <id name=".."/> -> <item type="id" .../>; no format= on android: attrs;
    # "@id/ -> "@+id/ outside values (forward references)
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
      's/<id\b/<item type="id"/g; s#</id>#</item>#g;
       s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
       s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g'
    find "$d/res" -name '*.xml' ! -path '*/values*/*' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
    resdirs+=("$d/res")
    pkgs+=("$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")")
  fi
done

sargs=(-S "$ROOT/src/main/res")
for r in "${resdirs[@]}"; do sargs+=(-S "$r"); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version "$MIN_SDK" \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" -J "$GEN" \
  ${extra:+--extra-packages "$extra"} -F "$T/resources.ap_" "${sargs[@]}"

find "$GEN" -name '*.java' > "$T/aars/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/aars/r-sources.txt"

echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
