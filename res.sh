#!/usr/bin/env bash
# Resource step (run by Maven in generate-sources): unpacks the AARs' classes into target/classes, makes R
# for the app and for every library with resources (Debian's aapt), and the resource apk Robolectric reads.
set -e
T=target; APP_PACKAGE=com.gps.maps.weather.location.camera
rm -rf $T/aarx; mkdir -p $T/aarx $T/classes $T/generated-sources/r
S=(-S src/main/res); P=(); A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); unzip -q -o $a -d $T/aarx/$n
  unzip -q -o $T/aarx/$n/classes.jar -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || true
  if [ -d $T/aarx/$n/res ] && [ -n "$(ls $T/aarx/$n/res)" ]; then
    S+=(-S $T/aarx/$n/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aarx/$n/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$APP_PACKAGE" > $T/test-classes/com/android/tools/test_config.properties
