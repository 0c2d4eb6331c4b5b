#!/usr/bin/env bash
# Run by the build (generate-sources). Maven has no AAR support: this puts each AAR's classes on
# the class paths (target/classes), then packages the app's manifest and resources, with the
# libraries' resources, into the binary APK that Robolectric reads, and writes the libraries'
# R classes (aapt -J) for javac. The app's own R.java stays in src/main/java; res/values/public.xml
# keeps its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
# Up to date: nothing that goes into the APK changed since the last run.
[ -f $t/app.apk ] && [ -f $t/test-classes/com/android/tools/test_config.properties ] &&
  [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer $t/app.apk | head -1)" ] && exit 0
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res.apk (API 29) lacks two kinds of API 31 attributes: the splash-screen
# attributes these values set, and core's color-state-list styleable names android:lStar.
rm -rf $t/aar/core-splashscreen-*/res/values-v31
sed -i 's#<attr name="android:lStar"/>#<attr name="lStar" format="float"/>#' $t/aar/core-1.*/res/values/values.xml
# aapt v1 reads only the older form of an id declaration.
grep -rlZ '<id name=' $t/aar/*/res | xargs -0r sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g'
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $t/generated-sources/r -F $t/app.apk
rm -f $t/generated-sources/r/br/com/calvenex/rota/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.calvenex.rota
END
