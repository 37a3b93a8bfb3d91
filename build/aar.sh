#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Unpacks every AAR that Maven copied to target/aars:
# its classes into target/classes, the res/ of the support and Play services AARs to aapt (the
# AndroidX ones clash with them). Debian's aapt then writes R.java for the app, adlib and each of
# those AARs' packages, and the resources apk that Robolectric reads through test_config.properties.
# Last, the keystore of the backend stand-in (stubs/backend), once.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r
res=()
pkgs=com.bralezo.adlib
for f in $(find $T/aars -name '*.aar' | sort); do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  case "$f" in
    */com/android/support/*|*/com/google/android/gms/*)
      if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      fi;;
  esac
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
here=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$T/resources.ap_
android_custom_package=com.bralezo.ecommerce.affiliates
PROPS
if [ ! -f $T/backend.jks ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -keystore $T/backend.jks -storepass changeit -keypass changeit \
    -ext SAN=dns:storage.example,dns:backend.example,dns:webinarjam.genndi.com,dns:localhost,ip:127.0.0.1
fi
