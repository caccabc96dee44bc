#!/bin/sh
# Usage: android-res.sh <basedir> <builddir> <framework-res.apk>
# 1. unpack the AARs that maven-dependency-plugin copied (target/aars = main, target/test-aars = test only):
#    classes.jar (+libs/*.jar) -> target/classes or target/test-classes, res/ + package name -> aapt
# 2. aapt: R.java for at.newvoice.mobicall, its extra packages and every AAR package, and target/resources.ap_
# 3. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -eu
B=$1; T=$2; FW=$3
cd "$B"
STAMP="$T/android-res.stamp"
LIST=$(ls "$T"/aars "$T"/test-aars 2>/dev/null || true; echo "$FW")
if [ -f "$STAMP" ] && [ "$LIST" = "$(cat "$STAMP")" ] && [ -f "$T/resources.ap_" ] \
   && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] \
   && { [ ! -f src/wear/AndroidManifest.xml ] || [ -f "$T/test-classes/com/android/tools/wear_test_config.properties" ]; } \
   && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml src/wear scripts -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -f "$STAMP"
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"
RES=""; PKGS="at.newvoice.mobilib:com.brinovo.android.backspin.api:io.flic.lib"
unpack() {  # $1 = aar file, $2 = classes destination, $3 = 1 to feed its res to aapt
  d="$T/aar/$(basename "$1" .aar)"; mkdir -p "$d"
  unzip -q -o "$1" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ "$3" = 1 ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt2-only syntax -> aapt1: <id name="x"/> => <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    # Debian's framework-res.apk (API 29) has no android:lStar (API 31); core reads the app's own lStar instead
    find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    # the older android.support AARs' res clash with androidx's (same attrs, other formats): their code
    # gets an R class of the same names from androidx's res; cardview's res has no androidx twin and is kept
    case "$1" in */com.android.support.cardview-*) RES="$RES -S $d/res";; */com.android.support.*) ;; *) RES="$RES -S $d/res";; esac
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
  return 0
}
for f in "$T"/aars/*.aar; do [ -f "$f" ] && unpack "$f" "$T/classes" 1; done
for f in "$T"/test-aars/*.aar; do [ -f "$f" ] && unpack "$f" "$T/test-classes" 0; done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# first -S wins; --auto-add-overlay lets AAR-only resources in
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FW" --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the watch program (src/wear/AndroidManifest.xml): same res, so the same R; its own binary manifest in
# target/wear.ap_ and its own properties file (StartApp -Dstart.app=wear, WearTestRunner)
if [ -f src/wear/AndroidManifest.xml ]; then
  rm -rf "$T/wear-r"; mkdir -p "$T/wear-r"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/wear/AndroidManifest.xml -S src/main/res $RES $ASSETS -I "$FW" \
    -J "$T/wear-r" -F "$T/wear.ap_"
  cmp -s "$T/wear-r/at/newvoice/mobicall/R.java" "$T/generated-sources/r/at/newvoice/mobicall/R.java" \
    || { echo "android-res: the watch's R differs from the phone's" >&2; exit 1; }
  rm -rf "$T/wear-r"
fi
# the app holds its own Manifest class (its permission names)
find "$T/generated-sources/r" -name Manifest.java -delete
# ... under the index name that core's code asks for
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\( *public static \(final \)\{0,1\}int \)ColorStateListItem_lStar = \([0-9]*\);/&\n\1ColorStateListItem_android_lStar = \3;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=at.newvoice.mobicall
PROPS
if [ -f src/wear/AndroidManifest.xml ]; then
  sed -e "s|src/main/AndroidManifest.xml|src/wear/AndroidManifest.xml|" -e "s|/resources.ap_|/wear.ap_|" \
    "$T/test-classes/com/android/tools/test_config.properties" > "$T/test-classes/com/android/tools/wear_test_config.properties"
fi
echo "$LIST" > "$STAMP"
echo "android-res: R for at.newvoice.mobicall:$PKGS -> $T/generated-sources/r, apk $T/resources.ap_"
